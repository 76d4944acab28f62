/*
 * Runs one on-screen guide from start to finish and keeps it in step with the window. start()
 * subscribes to the window's pause, resume, mode, game-controller and native-window events and
 * then calls doStart(). finish() removes those same subscriptions, calls doFinish(), clears itself
 * from the host, dispatches finishedEvent and disposes. Between the two, updateBlockingState()
 * turns window state into doPaused()/doResumed() calls, and the timer ends the guide through
 * onTimeout(). start() must come before finish(), since finishing an inactive guide only records
 * an exception.
 */
package app.guide2

import app.services.CrashlyticsFacade
import app.tablet.LandscapeHud
import app.time.GuideTimer
import core.Platform
import window.AppWindow
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener

abstract class GuideBase(protected val host: GuideHost) {
    var active: Boolean = false
        protected set
    /**
     * Set by requestFinish(). Host listeners read it after finishedEvent so that they do not chain
     * the next guide when this guide was ended on request rather than on its own.
     */
    var finishPending: Boolean = false
        internal set
    var timedOut: Boolean = false
    /**
     * Marks a promo started ahead of the regular ones.
     */
    var isPriority: Boolean = false
    protected var disposed: Boolean = false
    protected var suspended: Boolean = false
    /**
     * True when a pause found the timer running, so the next resume starts it again.
     */
    private var timerExpired: Boolean = false
    val finishedEvent: MotionSignal<GuideBase> = MotionSignal()
    private val timer = GuideTimer(1000L, 1).apply {
        onTick.add(::onTimeout)
    }
    private val timerCallback: (Any?) -> Unit = { onTimerElapsed() }
    private val timerStopCallback: (Any?) -> Unit = { onTimerStop() }
    private val windowModeListener = ObjectEventListener<Any?> { updateBlockingState() }
    private val stateChangeCallback: (Any?) -> Unit = { updateBlockingState() }
    private val stateChangeCallbackAlt: (Any?) -> Unit = { updateBlockingState() }
    private val windowModeCallback: (Any?) -> Unit = { onWindowModeChange() }

    /**
     * Sets the flag before finishing, so finishedEvent listeners already see finishPending as
     * true.
     */
    fun requestFinish() {
        finishPending = true
        finish()
    }

    fun startTimer(delay: Long) {
        timer.reset()
        timer.setDelay(delay)
        timer.start()
    }

    fun start() {
        active = true
        window.pauseEvent.add(timerCallback)
        window.resumeEvent.add(timerStopCallback)
        window.windowModeEvent.add(windowModeCallback)
        window.gameController.onChange.addListener(windowModeListener)
        window.nativeWindowOpenEvent.add(stateChangeCallback)
        window.nativeWindowClosedEvent.add(stateChangeCallbackAlt)
        suspended = shouldBlockInput()
        doStart()
    }

    fun pauseTimer() {
        disposeTimer()
    }

    /**
     * The disposed flag makes repeat calls do nothing. An active guide is finished on request
     * first, and that finish() calls dispose() again, which returns at the guard, so doDispose()
     * runs once.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        disposeTimer()
        timer.onTick.remove(::onTimeout)
        if (active) {
            requestFinish()
        }
        doDispose()
    }

    protected open fun doDispose() {

    }

    protected fun disposeTimer() {
        timer.stop()
    }

    protected open fun doFinish() {

    }

    protected open fun doPaused() {

    }

    protected open fun doResumed() {

    }

    protected open fun onRequestFinish() {
        finish()
    }

    /**
     * active is cleared before anything else, so the dispose() at the end does not call
     * requestFinish() a second time.
     */
    fun finish() {
        if (!active) {
            CrashlyticsFacade.setString("this", this.toString())
            CrashlyticsFacade.recordException(IllegalStateException("Guide was finished, skipped"))
            return
        }
        active = false
        disposeTimer()
        window.pauseEvent.remove(timerCallback)
        window.resumeEvent.remove(timerStopCallback)
        window.windowModeEvent.remove(windowModeCallback)
        window.gameController.onChange.remove(windowModeListener)
        window.nativeWindowOpenEvent.remove(stateChangeCallback)
        window.nativeWindowClosedEvent.remove(stateChangeCallbackAlt)
        doFinish()
        host.clearGuide(this)
        finishedEvent.dispatch(this)
        dispose()
    }

    protected val screen: LandscapeHud
        get() {
            window.glThreadController.checkThread()
            return window.glView.screen
        }

    protected val window: AppWindow
        get() = host.getWindow()

    protected abstract fun doStart()

    /**
     * Pause handler: it records whether the timer was running, stops it, and then checks blocking
     * again.
     */
    private fun onTimerElapsed() {
        timerExpired = timer.isRunning()
        disposeTimer()
        updateBlockingState()
    }

    private fun onTimerStop() {
        if (timerExpired) {
            timer.start()
        }
        updateBlockingState()
    }

    fun onTimeout(timeout: GuideTimer) {
        timedOut = true
        onRequestFinish()
    }

    /**
     * Posts the check to the main thread, where updateBlockingState() asserts that it runs.
     */
    private fun onWindowModeChange() {
        Platform.getMainThreadController().post {
            updateBlockingState()
        }
    }

    /**
     * Calls doPaused() or doResumed() only when the state changes. For example, if a native window
     * opens while nothing else blocks, suspended flips to true and doPaused() is called once.
     */
    private fun updateBlockingState() {
        Platform.getMainThreadController().checkThread()
        val blocked = shouldBlockInput()
        if (suspended == blocked) return
        suspended = blocked
        if (blocked) {
            doPaused()
        } else {
            doResumed()
        }
    }

    private fun shouldBlockInput(): Boolean {
        return window.isPaused || window.gameController.isActive() || window.hasNativeWindow() || window.windowMode != AppWindow.WindowMode.REGULAR
    }
}
