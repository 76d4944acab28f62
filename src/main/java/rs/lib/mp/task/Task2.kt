/*
 * Base lifecycle for tasks that may finish later than the start() call. start() runs the
 * subclass's doStart(), which ends the run through done(), errorFinish() or cancel(); all of these
 * funnel into finish(). finish() calls doFinish, then the one-shot callbacks, then onFinishSignal,
 * then doAfterFinish. The flags isRunning, isFinished, isCancelled and error carry the state
 * between these calls, and start() and cancel() check they run on threadController's thread. With
 * userCanRetryAfterError set, an error is published as an error event whose errorRetryCallback
 * lets a listener retry or finish the task.
 */
package rs.lib.mp.task

import app.services.CrashlyticsFacade
import rs.lib.mp.RsError
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.thread.ThreadController
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform

abstract class Task2 {
	/**
	 * Task name
	 */
	var name: String? = null
	/**
	 * An Exception records its stack trace when created, so this keeps the stack of the code that
	 * constructed the task.
	 */
	var constructionStack: Exception = Exception()
	/**
	 * User can immediately retry operation, if it returned error. Default = false
	 */
	var userCanRetryAfterError: Boolean = false
	/**
	 * Task call back. Called immediately after the task finish(), before the onFinish is dispatched.
	 */
	@JvmField
	var onFinishCallback: FinishCallback? = null
	/**
	 * finish() calls this after onFinishCallback and then clears it, so it fires at most once per
	 * assignment.
	 */
	var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null

	/**
	 * A mutable property already generates a JVM setter named setOnFinishCallbackFun with the same
	 * signature, so this method needs another JVM name.
	 */
	@JvmName("changeOnFinishCallbackFun")
	fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
		onFinishCallbackFun = callback
	}

	protected var isDisposed: Boolean = false
	/**
	 * Set when dispose() is called while doStart() is still on the stack; start() disposes the
	 * task once its own bookkeeping is done.
	 */
	private var isDisposePending: Boolean = false

	var progressable = true
	var userCanCancel: Boolean = false
		set(value) {
			field = value
		}
	/**
	 * Can task be canceled
	 */
	var isCancellable = true
	/**
	 * Allows start() to be called again after the task has been started
	 */
	var isRestartAllowed: Boolean = false

	/**
	 * Snapshot of need taken in start(). While it is false, doStart() and doFinish() are skipped
	 * and the task finishes at once.
	 */
	protected var isNeed = true

	/**
	 * Computed once from hashCode(), so a subclass that overrides hashCode() changes this value.
	 */
	val uin: Int by lazy { identityHash(this) }

	val children: MutableList<Task2> = ArrayList()
	var parent: Task2? = null
	var isLogEnabled = false

	/**
	 * Uses the platform's current controller when there is one, otherwise the default. start() and
	 * cancel() check the thread against it, and errorFinishThreadSafe() posts to it.
	 */
	var threadController: ThreadController = Platform.threadControllerOrNull ?: Platform.defaultThreadController
		protected set

	var units = 0
		protected set

	var totalUnits = 0
		protected set

	var startMs = 0L
		private set

	var error: RsError? = null
		protected set
	var errorEvent: TaskEvent? = null
		protected set

	var isCancelled = false
		protected set

	/**
	 * Is task running (any time between the start() and the finish())
	 */
	var isRunning = false
		protected set

	/**
	 * A flag for distinguish the start() call context.
	 * This flag used for distinguish the finish() method call made inside the doStart() method call.
	 */
	private var isInsideStart = false

	/**
	 * Marks task finished
	 */
	var isFinished = false
		protected set

	/**
	 * This stays true after finish(), which is why a second start() is reported unless
	 * isRestartAllowed is set.
	 */
	val isStarted: Boolean
		get() = isRunning || isFinished

	val isSuccess: Boolean
		get() = isFinished && error == null && !isCancelled

	/**
	 * Every assignment dispatches a labelChange event, even when the value is unchanged.
	 */
	var label: String? = null
		set(value) {
			field = value
			val event = TaskEvent(TaskEvent.labelChangeEventType)
			event.target = this
			onLabelChangeSignal.dispatch(event)
		}

	/**
	 * Only records the link. It neither starts the child nor removes it from a previous parent's
	 * list.
	 */
	fun addChild(task: Task2) {
		children.add(task)
		task.parent = this
	}

	/**
	 * Throws IllegalStateException when isCancellable is false. A repeated cancel() is ignored.
	 */
	fun cancel() {
		threadController.checkThread()
		check(this.isCancellable) { "This task does not support cancel()" }
		if (this.isCancelled) {
			return
		}

		isCancelled = true
		// A task that is not running is only flagged. start() resets isCancelled, so cancelling
		// before start has no lasting effect.
		if (!isRunning) {
			return
		}
		doCancel()
		finish()
	}

	/**
	 * A running task is cancelled first, so this throws if the task is running and not
	 * cancellable.
	 */
	fun dispose() {
		if (isRunning) cancel()
		if (isInsideStart) {
			isDisposePending = true
		} else disposeInternal()
	}

	protected open fun doCancel() {

	}

	protected open fun doDispose() {
	}

	/**
	 * The error is cleared after the isFinished check, so a rejected done() keeps a stored error.
	 */
	open fun done() {
		// A second done() is reported and otherwise ignored.
		if (this.isFinished) {
			val reporter = CrashlyticsFacade
			reporter.setString("Task.name", name)
			reporter.setBoolean("isCancelled", isCancelled)
			reporter.setBoolean("isError", error != null)
			reporter.setString("task", toString())
			reporter.recordException(IllegalStateException("Task.done() skipped because of isFinished==true"))
			return
		}
		// Clearing the error lets finish() produce a successful result (isSuccess).
		error = null
		this.finish()
	}

	protected open fun doFinish(event: TaskEvent) {
	}

	/**
	 * The error stays stored through finish(), so isSuccess is false. handleError() decides
	 * whether to finish now or to offer a retry first.
	 */
	open fun errorFinish(error: RsError) {
		log("errorFinish: $error")
		this.error = error
		this.handleError(error)
	}

	/**
	 * Other threads can call this; errorFinish() then runs later on the task's own thread.
	 */
	fun errorFinishThreadSafe(error: RsError) {
		threadController.post {
			runErrorFinish(this, error)
		}
	}

	protected open fun doRetry(restart: Boolean) {
	}

	/**
	 * Stores the counts and dispatches a progress event carrying them. The doProgress hook called
	 * here has an empty body.
	 */
	open fun progress(units: Int, totalUnits: Int) {
		this.units = units
		this.totalUnits = totalUnits
		doProgress(units.toFloat(), totalUnits.toFloat())

		val event = TaskEvent(TaskEvent.progressEventType)
		event.target = this
		event.units = units
		event.totalUnits = totalUnits
		onProgressSignal.dispatch(event)
	}

	@JvmField
	var onErrorSignal = MotionSignal<TaskEvent>()
	@JvmField
	var onStartSignal = MotionSignal<TaskEvent>()
	@JvmField
	var onProgressSignal = MotionSignal<TaskEvent>()

	@JvmField
	var onLabelChangeSignal = MotionSignal<TaskEvent>()

	@JvmField
	var onFinishSignal = MotionSignal<TaskEvent>()

	/**
	 * A child missing from the list is reported, but its parent link is still cleared.
	 */
	fun removeChild(child: Task2?) {
		if (child == null) return
		if (!children.remove(child)) {
			CrashlyticsFacade.recordException(IllegalStateException("child not found, parent=$this, child=$child"))
		}
		child.parent = null
	}

	/**
	 * Marks the task running again without calling doStart(); the subclass's doRetry() must resume
	 * the work and end it with another finish.
	 */
	fun retry(restart: Boolean) {
		error = null
		errorEvent = null
		isFinished = false
		isRunning = true
		doRetry(restart)
	}

	/**
	 * The callback also runs after an error or a cancel. If the task is already finished, the
	 * callback runs synchronously; otherwise it runs once, on the next finish.
	 */
	fun runWhenFinished(callback: (Task2) -> Unit) {
		if (this.isFinished) {
			callback(this)
			return
		}
		onFinishSignal.once { event -> invokeCallback(callback, this, event) }
	}

	fun start() {
		// A repeated start is reported. It throws only in strictStart mode; otherwise the task
		// restarts anyway.
		if (isStarted && !isRestartAllowed) {
			val reporter = CrashlyticsFacade
			reporter.setString("Task.name", name)
			reporter.setBoolean("isCancelled", isCancelled)
			reporter.setBoolean("isError", error != null)
			reporter.setString("task", toString())
			val e = IllegalStateException("Task has already been started")
			if (DebugFlags.strictStart) throw e else reporter.recordException(e)
		}
		this.threadController.checkThread()
		if (BENCH_ALL_TASKS_TIME) {
			Log.info("Task.start(), $this")
		}

		startMs = Platform.currentTimeMillis()
		error = null
		isCancelled = false
		if (this.isFinished) isFinished = false
		// While not running, need calls doNeed(), so each start makes a fresh decision.
		isNeed = this.need
		val callDoStart = isNeed
		isRunning = true
		// isInsideStart lets finish() called synchronously from doStart() dispatch the start event
		// first, so listeners always see start before finish.
		isInsideStart = true
		if (callDoStart) doStart()
		// If doStart() has already finished the task, finish() has already sent the start event,
		// so it is not sent twice.
		if (isRunning) {
			val event = TaskEvent(TaskEvent.startEventType)
			event.target = this
			onStartSignal.dispatch(event)
		}
		isInsideStart = false
		// Example for isNeed false: doStart() is skipped, the start event goes out above, and
		// finish() then runs with isRunning true but skips doFinish.
		if (!isNeed) {
			this.finish()
		}
		// Performs a dispose() that was requested during doStart(), now that start() no longer
		// touches the task's state.
		if (this.isDisposePending) disposeInternal()
	}

	val stateAsString: String
		get() = "${name}: started=${isStarted}, cancelled=${isCancelled}, finished=${isFinished}, running=$isRunning, error=$error"


	protected abstract fun doStart()

	/**
	 * A finish on a task that is already finished is reported and ignored.
	 */
	protected fun finish() {
		if (this.isFinished) {
			CrashlyticsFacade.recordException(IllegalStateException("Task.finish(), already finished, name=$name"))
			return
		}
		if (isInsideStart) {
			val event = TaskEvent(TaskEvent.startEventType)
			event.target = this
			onStartSignal.dispatch(event)
		}
		isFinished = true
		// isFinished is already true here, so even the reported else case makes any later finish()
		// stop at the guard above.
		if (isRunning || this.isCancelled) {
			isRunning = false
			val event = TaskEvent(TaskEvent.finishEventType)
			event.target = this
			event.errorRetryCallback = errorRetryCallback
			// An exception from doFinish is recorded and rethrown, so none of the callbacks, the
			// finish signal or doAfterFinish run.
			if (isNeed) {
				try {
					doFinish(event)
				} catch (e: Exception) {
					CrashlyticsFacade.recordException(e)
					throw e
				}
			}
			if (BENCH_ALL_TASKS_TIME) {
				val time = Platform.currentTimeMillis() - startMs
				Log.info("Task.finish() $this, time=$time")
			}
			// Order: the interface callback, the function callback, the signal, then
			// doAfterFinish. Both callbacks are cleared, so a restarted task does not call them
			// again unless they are reassigned.
			onFinishCallback?.onFinish(event)
			onFinishCallback = null
			onFinishCallbackFun?.invoke(event)
			onFinishCallbackFun = null
			onFinishSignal.dispatch(event)
			this.doAfterFinish()
		} else {
			CrashlyticsFacade.recordException(IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=$name"))
		}
	}

	protected open fun doAfterFinish() {

	}

	val need: Boolean
		get() {
			return if (isRunning) isNeed else doNeed()
		}

	protected open fun doNeed() = true

	/**
	 * A second disposal throws only in strictDispose mode; otherwise doDispose() runs again. The
	 * children are dropped from the list without being disposed.
	 */
	private fun disposeInternal() {
		if (this.isDisposed && DebugFlags.strictDispose) {
			throw RuntimeException("task is already disposed, this=$this")
		}
		isDisposed = true
		doDispose()
		children.clear()
		parent = null
	}

	/**
	 * Handed to listeners in error and finish events. isRetry=true retries only while an error is
	 * still stored, so a second retry after recovery is skipped. isRetry=false finishes the task
	 * unless it has already finished.
	 */
	val errorRetryCallback: TaskEvent.ErrorRetryCallback = object : TaskEvent.ErrorRetryCallback {

		override fun onRetry(isRetry: Boolean, restart: Boolean) {
			if (isRetry) {
				if (this@Task2.error == null) {
					Log.info("Task.retry() skipped, task=" + this@Task2)
					return
				}
				retry(restart)
			} else {
				if (this@Task2.isFinished) return
				finish()
			}
		}
	}


	private fun handleError(error: Exception) {
		if (!userCanRetryAfterError) {
			finish()
			return
		}

		// если слушателей onErrorSignal нет, то закрываем задачу
		if (!onErrorSignal.hasListeners()) {
			finish()
		}

		// Once dispatch completes with no pending async responses, the completion finishes the
		// still-running task unless a listener called markFinishHandled(). errorEvent keeps the
		// event for later inspection.
		val event = TaskEvent(TaskEvent.errorEventType)
		event.completion = FinishIfRunningTask(event, this)
		event.target = this
		event.errorRetryCallback = this.errorRetryCallback
		errorEvent = event
		onErrorSignal.dispatch(event)
	}

	/**
	 * Re-dispatches a child's error event as this task's error event.
	 */
	protected fun retranslateOnError(childEvent: TaskEvent) {
		// Holding the child's event open delays the child's completion until this event's
		// RetranslateRunnable calls onAsyncResponse() on it.
		childEvent.pendingAsyncCount++
		val event = TaskEvent(TaskEvent.errorEventType)
		this.error = childEvent.task.error
		errorEvent = event
		event.target = this
		event.errorRetryCallback = ErrorRetryForwarder(childEvent)
		event.completion = RetranslateRunnable(event, childEvent)
		onErrorSignal.dispatch(event)
	}

	protected fun doProgress(progress: Float, total: Float) {
	}

	protected open fun log(message: String) {
		if (!this.isLogEnabled) return
		Log.info("${super.toString()}::$message")
	}

	fun hasName(): Boolean {
		return this.name != null
	}

	override fun toString(): String {
		return this.name ?: super.toString()
	}

	fun interface FinishCallback {
		fun onFinish(event: TaskEvent)
	}

	/**
	 * Throws IllegalStateException if the child's event has no retry callback when a retry is
	 * requested.
	 */
	private class ErrorRetryForwarder(private val childEvent: TaskEvent) : TaskEvent.ErrorRetryCallback {
		override fun onRetry(isRetry: Boolean, restart: Boolean) {
			checkNotNull(childEvent.errorRetryCallback).onRetry(isRetry, restart)
		}

	}

	/**
	 * A listener that takes over, for example by calling retry, must call markFinishHandled() on
	 * the event; otherwise this finishes the task while it is still running.
	 */
	private class FinishIfRunningTask(private val errorEvent: TaskEvent, private val task: Task2) :
		HostTask {
		override fun run() {
			if (errorEvent.isFinishHandled) {
				return
			}
			if (task.isRunning) task.finish()
		}
	}

	/**
	 * Passes the parent listeners' finish-handled decision on to the child event, then releases
	 * the hold placed by retranslateOnError.
	 */
	private class RetranslateRunnable(private val errorEvent: TaskEvent, private val childEvent: TaskEvent) :
		HostTask {
		override fun run() {
			if (errorEvent.isFinishHandled) {
				childEvent.markFinishHandled()
			}
			childEvent.onAsyncResponse()
		}
	}

	companion object {
		/**
		 * When true, start() and finish() log the task, and finish() also logs the time in ms
		 * since startMs.
		 */
		@JvmField
		var BENCH_ALL_TASKS_TIME = false

		const val PARALLEL = "parallel"
		const val SUCCESSIVE = "successive"

		/**
		 * A null task counts as done.
		 */
		fun isDone(task: Task2?): Boolean {
			if (task == null) return true
			return task.isFinished
		}

		/**
		 * A null task reports success synchronously; otherwise the callback gets isSuccess when
		 * the task finishes.
		 */
		fun notifyOnFinish(task: Task2?, callback: (Boolean) -> Unit) {
			if (task == null) {
				callback(true)
				return
			}
			task.runWhenFinished {it -> invokeWithSuccess(callback, it) }
		}

		private fun runErrorFinish(task: Task2, error: RsError) {
			task.errorFinish(error)
		}

		private fun invokeCallback(callback: (Task2) -> Unit, task: Task2, event: TaskEvent) {
			callback(task)
		}

		private fun identityHash(t: Any): Int = t.hashCode()

		private fun invokeWithSuccess(callback: (Boolean) -> Unit, task: Task2) {
			callback(task.isSuccess)
		}
	}

}
