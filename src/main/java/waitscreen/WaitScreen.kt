/*
 * Fades a full-viewport overlay in and out and hosts one current page that is attached only while
 * the screen is visible and parented. showScreen and hideScreen store the caller's callback and
 * set pendingCallback to an internal step. They then drive alpha from a GuideTimer, and the step
 * reports true when the fade ends or false when another fade interrupts it. Visibility changes
 * subscribe to stage resizes, resize to the viewport, and attach or detach the page. The loading
 * task's finished state, combined with the page being attached, sets tasksFinished, and
 * onFinishedChange fires only when that value flips.
 */
package waitscreen

import ui.widgets.FlowGroup
import core.Platform
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.time.GuideTimer
import yo.lib.mp.model.location.LocationManager

class WaitScreen : FlowGroup() {
	private var basicPage: BasicWaitPage? = null
	/**
	 * Changed only by updateTaskState.
	 */
	private var tasksFinished = false
	/**
	 * Tracks whether alpha differs from 1, so onAlphaChange fires only when crossing between
	 * opaque and not.
	 */
	private var isTransparent = false
	/**
	 * pendingCallback is the internal step, hideCallback or hideAndClearCallback, and
	 * invokeCallback runs and clears it. callback holds the caller's callback, which that step
	 * forwards.
	 */
	private var pendingCallback: Callback2? = null
	private var callback: Callback2? = null
	lateinit var locationManager: LocationManager
	private val background = Rectangle().apply {
		color = 0x142637
		name = "background"
	}

	init {
		name = "WaitScreen"
		addChild(background)
		setCurrentPage(null)
	}

	interface Callback2 {
		fun onComplete(isFadeCompleted: Boolean)
	}

	/**
	 * Hears the screen start, with whether it shows.
	 */
	interface Listener {
		fun onChange(value: Boolean)
	}

	/**
	 * The screen is on its stage from its owner's setup, so the listener is told at once.
	 */
	fun addListener(listener: Listener) {
		listener.onChange(isVisible)
	}

	private val fadeTickListener = object : ObjectEventListener<GuideTimer> {
		override fun onEvent(value: GuideTimer) {
			onFadeTick(value)
		}
	}

	/**
	 * Ticks drive onFadeTick. The tick listener is added when a fade starts and removed by
	 * stopFade or completeFade.
	 */
	private var fadeTicker = GuideTimer(1)

	private val onStageResize = object : ObjectEventListener<Any?> {
		override fun onEvent(value: Any?) {
			// Resizes are ignored while hidden; onVisibilityChanged re-sizes when the screen is
			// shown again.
			if (!isVisible) {
				return
			}
			val stage: Stage = stage ?: throw IllegalStateException("Required value was null.")
			setSize(stage.getViewportWidth(), stage.getViewportHeight())
			validate()
		}
	}

	private val onPageChange = object : ObjectEventListener<Any?> {
		override fun onEvent(value: Any?) {
			updateTaskState()
		}
	}

	private var isFadeRunning = false

	/**
	 * Fade operation start time
	 */
	private var fadeStartTime: Long = 0
	private var fadeStartAlpha = 0f
	private var fadeTargetAlpha = 0f
	/**
	 * Subtracted only from the page height in layout; the background keeps the full height.
	 */
	private var topInset = 0
	private var fadeDuration = 0.4f
	private var loadingTask: Task2? = null
	private var currentPage: WaitScreenView? = null
	private var waitPage: LocationWaitPage? = null

	private val onFinishedChange = MotionSignal<Any?>()
	@JvmField
	val onShowChange = MotionSignal<Any?>()
	@JvmField
	val onAlphaChange = MotionSignal<Any?>()

	private val hideCallback = object : Callback2 {
		override fun onComplete(isFadeCompleted: Boolean) {
			val v = callback
			// Cleared before the call, so a callback that starts a new show or hide can store its
			// own callback.
			callback = null
			v?.onComplete(isFadeCompleted)
		}
	}

	/**
	 * Same as hideCallback, but the screen is made invisible before the callback runs, even when
	 * the fade was interrupted, so a callback that shows the screen again keeps it shown.
	 */
	private val hideAndClearCallback = object : Callback2 {
		override fun onComplete(isFadeCompleted: Boolean) {
			val v = callback
			callback = null
			this@WaitScreen.isVisible = false
			v?.onComplete(isFadeCompleted)
		}
	}

	private val onTaskUpdate = object : ObjectEventListener<TaskEvent> {
		override fun onEvent(value: TaskEvent) {
			updateTaskState()
		}
	}

	private fun stopFade() {
		// An interrupted fade reports false to the pending step; with no fade running, only the
		// flag is cleared.
		if (isFadeRunning) {
			fadeTicker.stop()
			fadeTicker.onTick.remove(fadeTickListener)
			invokeCallback(false)
		}
		isFadeRunning = false
	}

	private fun completeFade() {
		isFadeRunning = false
		fadeTicker.stop()
		fadeTicker.onTick.remove(fadeTickListener)
		invokeCallback(true)
	}

	private fun onFadeTick(e: GuideTimer) {
		val t = Platform.currentTimeMillis()
		// If the clock reads earlier than the start time, timing restarts from now.
		if (t < fadeStartTime) {
			fadeStartTime = t
		}
		// Fraction of the duration elapsed, capped at 1. For example, with 0.4 s and 200 ms
		// elapsed, dt is 0.5, so a fade from 0 to 1 sets alpha to 0.5.
		var dt = (t - fadeStartTime) / (fadeDuration * 1000)
		var isCompleted = false
		if (dt > 1) {
			dt = 1f
			isCompleted = true
		}
		val alpha = fadeStartAlpha + (fadeTargetAlpha - fadeStartAlpha) * dt
		setAlpha(alpha)
		if (isCompleted) {
			completeFade()
		}
	}

	private fun startFade(targetAlpha: Float) {
		if (isFadeRunning) {
			stopFade()
		}
		// Already at the target: no timer starts and the pending step is reported as completed at
		// once.
		if (getAlpha() == targetAlpha) {
			invokeCallback(true)
			return
		}
		fadeStartTime = Platform.currentTimeMillis()
		fadeStartAlpha = getAlpha()
		fadeTargetAlpha = targetAlpha
		isFadeRunning = true
		fadeTicker.onTick.add(fadeTickListener)
		fadeTicker.reset()
		fadeTicker.start()
	}

	private fun invokeCallback(isFadeCompleted: Boolean) {
		val v = pendingCallback
		pendingCallback = null
		v?.onComplete(isFadeCompleted)
	}

	/**
	 * Updates internal tasksFinished state. Dispatches onFinishedChange signal.
	 */
	private fun updateTaskState() {
		// setTask must have been called first; otherwise this throws, and that includes a page
		// change signal arriving before any task is set.
		val task = loadingTask ?: throw IllegalStateException("Required value was null.")
		var finished = task.isFinished
		val page = this.currentPage
		if (page != null) {
			// The task finishing is not enough while the current page is detached.
			finished = finished && page.isAttached
		}
		if (this.tasksFinished == finished) {
			return
		}
		this.tasksFinished = finished
		this.onFinishedChange.dispatch(null)
	}

	fun showScreen(callback: Callback2?) {
		if (isFadeRunning) {
			// Stopping first gives the previous operation's caller false before the new callback
			// and step are stored.
			stopFade()
		}
		this.callback = callback
		pendingCallback = hideCallback
		isVisible = true
		startFade(1f)
	}

	fun hideScreen(callback: Callback2?) {
		if (isFadeRunning) {
			stopFade()
		}
		this.callback = callback
		pendingCallback = hideAndClearCallback
		val stage: Stage = this.stage ?: throw IllegalStateException("Required value was null.")
		// With the renderer not ready, alpha jumps to 0 and completion is reported as true, which
		// through hideAndClearCallback also makes the screen invisible.
		if (!stage.renderer.isRenderReady()) {
			setAlpha(0f)
			invokeCallback(true)
			return
		}
		startFade(0f)
	}

	fun getFadeDuration(): Float {
		return fadeDuration
	}

	fun getWaitPage(): LocationWaitPage? {
		return waitPage
	}

	fun getTask(): Task2? {
		return loadingTask
	}

	fun showImmediately() {
		isVisible = true
		setAlpha(1f)
	}

	fun getOrCreateWaitPage(): LocationWaitPage {
		// Created once and kept until doDispose clears it; locationManager must be set before the
		// first call.
		var result = this.waitPage
		if (result == null) {
			result = LocationWaitPage(this, locationManager)
			this.waitPage = result
		}
		return result
	}

	fun getOrCreateBasicPage(): WaitScreenView {
		var result = basicPage
		if (result == null) {
			result = BasicWaitPage(this)
			basicPage = result
		}
		return result
	}

	/**
	 * @param fadeDurationSec duration of fade animation in seconds, default is 0.4
	 */
	fun setFadeDuration(fadeDurationSec: Float) {
		this.fadeDuration = fadeDurationSec
	}

	val page: WaitScreenView?
		get() = currentPage

	fun setCurrentPage(page: WaitScreenView?) {
		// Setting the same page again does nothing and keeps its subscriptions.
		if (this.currentPage == page) {
			return
		}
		val old = this.currentPage
		if (old != null) {
			old.changeSignal.remove(onPageChange)
			// Only an attached page is detached, and it is removed only if this screen is its
			// parent.
			if (old.isAttached) {
				old.detach()
				if (old.parent == this) {
					this.removeChild(old)
				}
			}
		}
		if (page != null) {
			page.changeSignal.add(onPageChange)
		}
		this.currentPage = page
		// The new page is attached right away if the screen is visible and parented.
		updateCurrentPage()
	}

	override fun doDispose() {
		val currentPage = this.currentPage
		// Only a page without a parent is disposed and unset here.
		if (currentPage != null && currentPage.parent == null) {
			if (!currentPage.isDisposed) {
				currentPage.dispose()
			}
			setCurrentPage(null)
		}
		waitPage = null
		fadeTicker.stop()
		super.doDispose()
	}

	override fun doStageAdded() {
		super.doStageAdded()
		// A full-screen instance takes the viewport size as soon as it reaches a stage.
		if (isFullScreen) {
			val stage: Stage = this.requireStage()
			this.setSize(stage.getViewportWidth(), stage.getViewportHeight())
		}
	}

	fun setTopInset(dy: Int) {
		this.topInset = dy
	}

	fun setTask(task: Task2?) {
		val old = loadingTask
		// Two nulls compare identical, so setTask(null) with no task set returns quietly; any
		// other null throws.
		if (old === task) {
			return
		}
		if (task == null) {
			throw IllegalStateException("Required value was null.")
		}
		if (old != null) {
			old.onFinishSignal?.remove(onTaskUpdate)
		}
		val oldTask = loadingTask
		this.loadingTask = task
		// The page gets the new and the previous task before the new finish subscription is made.
		currentPage?.switchTask(task, oldTask)
		task.onFinishSignal.add(onTaskUpdate)
		updateTaskState()
	}

	override var alpha: Float
		get() = super.alpha
		set(value) {
			// For example, going 1 → 0.5 dispatches, 0.5 → 0.3 does not, and 0.3 → 1 dispatches
			// again.
			val hasAlpha = value != 1.0f
			if (isTransparent != hasAlpha) {
				isTransparent = hasAlpha
				onAlphaChange.dispatch(null)
			}
			super.alpha = value
		}

	override fun onVisibilityChanged(value: Boolean) {
		val stage = this.stage
		if (stage != null) {
			if (value) {
				// The resize listener is held only while visible, and the screen is sized to the
				// viewport right away.
				stage.onResize.add(onStageResize)
				this.setSize(stage.getViewportWidth(), stage.getViewportHeight())
				invalidate()
				validate()
			} else {
				stage.onResize.remove(onStageResize)
			}
		}
		updateCurrentPage()
		onShowChange.dispatch(null)
	}

	override fun layout() {
		val currentPage = this.currentPage
		currentPage?.setSize(width, height - topInset)
		background.setSize(width, height)
	}

	private fun updateCurrentPage() {
		if (isDisposed) {
			return
		}
		// The page is attached exactly when the screen is visible and has a parent.
		val isVisible = this.isVisible && this.parent != null
		val page = this.currentPage ?: return
		if (page.isAttached == isVisible) {
			return
		}
		if (!isVisible) {
			page.detach()
			removeChild(page)
			return
		}
		addChild(page)
		// The page gets full height here; the next layout trims topInset.
		page.setSize(width, height)
		page.attach()
		invalidate()
	}

	companion object Instance
}
