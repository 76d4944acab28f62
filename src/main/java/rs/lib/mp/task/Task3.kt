/*
 * Runs a set of child tasks as one composite task. Children are kept either in a pool of running
 * or parallel tasks or in a queue of successive tasks, which are started only when the pool is
 * empty. Adding a child is posted to this task's thread, stores its options in a map keyed by the
 * child's uin, and attaches listeners so child start, progress, label, error and finish events
 * flow back into the pool, queue and aggregate progress. On start, pooled children are launched
 * one per deferred step, and the composite calls done() once both pool and queue are empty. A
 * child's error or cancellation fails the whole composite unless that child was added with the
 * skip-error option or the composite is a watcher.
 */
package rs.lib.mp.task

import app.services.CrashlyticsFacade
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import kotlinx.coroutines.CoroutineScope
import i18n.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.Event
import util.NameHashes

open class Task3 : Task2() {
	/**
	 * True only while doInit() runs, so children added from doInit() enter the pool without being
	 * started; doStart() starts them afterwards.
	 */
	private var isInitializing = false
	private var isDebugChildTracking = false
	/**
	 * Copy of the pool taken in doStart(); runStartQueue() starts its entries one at a time and
	 * does nothing while this is still null.
	 */
	private var startQueue: MutableList<Task2>? = null

	private val onNewTaskSignal = MotionSignal<TaskEvent>()
	/**
	 * Counts pooled children whose finish was processed; reset in doStart().
	 */
	private var finishedTaskCount = 0

	/**
	 * Children seen starting, used as the set that progress is summed over; cleared only in
	 * doAfterFinish(), so finished children keep adding to the totals.
	 */
	private var trackedTasks = ArrayList<Task2?>()
	/**
	 * Kept as a single lambda instance so the same callback is posted to the deferrer each time.
	 */
	private var processStartQueue = { runStartQueue() }

	/**
	 * Pool of tasks which currently run.
	 * Parallel tasks are added directly. Successive tasks are added after the pool becomes empty.
	 */
	private var pool = ArrayList<Task2>()
	private val onChildStart: (Event?) -> Unit = { e -> onChildStartEvent(e) }
	private val onChildProgress: (Event?) -> Unit = { e -> onChildProgressEvent(e) }
	private val onChildLabelChange: (Event?) -> Unit = { e -> onChildLabelChangeEvent(e) }
	private val onChildError: (Event?) -> Unit = { e -> onChildErrorEvent(e) }

	/**
	 * Successive tasks waiting until the pool becomes empty.
	 */
	private var queue = ArrayList<Task2>()
	/**
	 * Per-child options (mode and skip-error flag) keyed by the child's uin; an entry is removed
	 * when that child finishes or is removed.
	 */
	private var taskDataMap: HashMap<Int, HashMap<String, String>> = HashMap<Int, HashMap<String, String>>()


	private fun onChildStartEvent(event: Event?) {
		val task = (event as TaskEvent).task
		trackedTasks.add(task)

		if (pool.indexOf(task) == -1) {
			CrashlyticsFacade.reporter.recordException(IllegalStateException("Task started, but it does not belong to myPool"))
		}
	}

	private val onChildFinish: (Event?) -> Unit = { e -> onChildFinishEvent(e) }

	private fun onChildLabelChangeEvent(e: Event?) {
		threadController.post {
			updateLabel()
		}
	}

	var isWatcher: Boolean = false

	private fun onChildProgressEvent(e: Event?) {
		// Outside debug builds, progress events raised on the main thread are ignored; all others
		// are posted to this task's thread, where the total is recomputed.
		if (!DebugFlags.isDebug && threadController.isMainThread()) return
		threadController.post {
			if (isDisposed) {
				CrashlyticsFacade.reporter.recordException(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
				return@post
			}
			updateProgress()
		}
	}

	/**
	 * Task that simply runs the given function inside the given coroutine scope.
	 */
	class BlockTask(
		private val f: () -> Unit,
		scope: CoroutineScope,
	) : ScopedTask(scope) {
		override fun doRun() {
			f()
		}
	}
	/**
	 * add() only posts the insertion, so the task is usually started here first and then lands in
	 * the pool through the isRunning branch of addWithParams().
	 */
	protected fun startNewCoroutineTask(coroutineFun: () -> Unit) {
		val scope = Platform.getScope()
		val task = BlockTask(coroutineFun, scope)
		add(task)
		if (!task.isRunning) {
			task.start()
		}
	}

	private fun runStartQueue() {
		// A composite cancelled or failed before this step starts no more children.
		if (startQueue == null || isFinished) return
		if (startQueue!!.size == 0) {
			return
		}
		// Starts one child per call; the rest are handled by reposting processStartQueue, which
		// spreads the starts over several deferred steps.
		var task = startQueue!!.removeAt(0)

		// Watchers never start children here, and children that already run or have finished are
		// skipped.
		if (isWatcher || task.isRunning || task.isFinished) {
			// do nothing
		} else {
			startChild(task)
		}
		// Starting a child can synchronously fail or finish this composite, so the state is
		// checked again before continuing.
		if (isFinished) {
			// task can be canceled after finish event
			return
		}
		if (startQueue!!.size == 0) {
			// With every pooled child started, control passes to the queue, or to done() when
			// nothing remains.
			startNextFromQueue()
		}
		else {
			if (isFinished) {
				// task can be canceled after finish event
				return
			}
			checkNotNull(Platform.getThreadController()).deferrer.post(processStartQueue)
		}
	}

	private fun startChild(task: Task2) {
		task.start()
		// A child that finished or failed during start() is not announced through onNewTaskSignal.
		if (!task.isRunning) return
		val e: TaskEvent = NewTaskEvent(task)
		onNewTaskSignal.dispatch(e)
	}

	open protected fun doInit() {
	}


	/**
	 * Triggered when a child finishes. Task is not disposed at this moment
	 */
	private fun onChildFinishEvent(e: Event?) {
		val task = (e as TaskEvent).task
		// All handling runs later on this task's thread; listeners are removed first so the
		// finished child sends no further events.
		var callback: () -> Unit =
			callback@{
				removeChildListeners(task)
				if (isWatcher) {
					removeChild(task)
				}
				if (isDisposed) {
					CrashlyticsFacade.reporter.recordException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
					return@callback
				}
				val uin = task.uin
				val data = taskDataMap.get(uin)
				taskDataMap.remove(uin)

				val index = pool.indexOf(task)
				if (index == -1) {
					// After this composite finished, doFinish()/doCancel() have already emptied
					// the pool, so a late finish is ignored rather than reported.
					if (isFinished) {
						return@callback
					}
					var reporter = CrashlyticsFacade.reporter
					reporter.setString("task.name", task.name)
					reporter.setString("name", name)
					reporter.setBoolean("cancelled", isCancelled)
					reporter.setBoolean("this.disposed", isDisposed)
					reporter.recordException(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
					return@callback
				}

				pool.removeAt(index)
				finishedTaskCount++
				if (isCancelled) {
					// this is not error
					return@callback
				}
				if (data == null) {
					var r = CrashlyticsFacade.reporter
					r.setString("task.name", name)
					r.setString("childTask.name", task.name)
					r.setInt("childTask.hashCode", task.hashCode())
					r.setInt("childTask.uin", task.uin)
					// A pooled child without an options entry is treated as a broken state and
					// throws instead of being reported.
					throw IllegalStateException("data is null")
				}
				var taskError = task.error

				// Skip-error children and any child of a watcher never fail the composite;
				// otherwise an error or a cancellation ends it through errorFinish().
				if (data?.containsKey(KEY_SKIP_ERROR) == true || isWatcher) {
					// no action required
				} else if (taskError != null) {
					errorFinish(taskError)
					return@callback
				} else if (task.isCancelled) {
					if (!data.containsKey(KEY_SKIP_ERROR)) errorFinish(RsError("cancelled", Localizer.get("Error"), "Child cancelled, child.name=" + task.name))
					return@callback
				}
				// The next queued task is started before the subclass hook runs.
				startNextFromQueue()
				doChildFinish(task)
			}
		threadController.post(callback)
	}

	/**
	 * If pending task finished, start the next task
	 */
	private fun startNextFromQueue() {
		val tc = threadController
		tc.checkThread()
		// Queued tasks are only taken while the pool is empty; otherwise this is a no-op.
		if (pool.size == 0)
		{
			/**
			 * Task to start.
			 */
			var taskNeeded: Task2? = null
			// Finished or cancelled entries at the head of the queue are dropped and removed as
			// children until a startable one is found.
			while (queue.size != 0) {
				val t = queue.removeAt(0)
				if (!t.isFinished && !t.isCancelled) {
					taskNeeded = t
					break
				}
				remove(t)
			}
			val task = taskNeeded
			// An empty pool with nothing startable left means every child is done, so the
			// composite finishes.
			if (task == null) {
				if (isFinished) {
					return
				}
				done()
				return
			}
			if (pool.indexOf(taskNeeded) != -1) {
				CrashlyticsFacade.reporter.recordException(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
			}
			if (isCancelled) {
				// do not start task in canceled state
				CrashlyticsFacade.reporter.recordException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
				return
			}
			addToPool2(task)
		}
	}

	override fun doFinish(e: TaskEvent) {
		threadController.checkThread()
		if (pool.size != 0) {
			if (error != null || isCancelled) {
				// The pool is swapped for a new empty list before the old children are cancelled,
				// so anything reading the pool during those cancels sees it empty, and listeners
				// are removed so their finish events are not handled.
				val children = pool
				pool = ArrayList<Task2>()
				for (t in children) {
					removeChildListeners(t)
					if (t.isCancellable)
						t.cancel()
				}
			}
			else {
				var reporter = CrashlyticsFacade.reporter
				reporter.recordException(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
			}
			if (pool.size != 0)
			{
				var reporter = CrashlyticsFacade.reporter
				reporter.recordException(IllegalStateException("CompositeTask.myPool.size() is not empty"))
			}
			queue = ArrayList<Task2>()
		}
		// Recomputed after the children are stopped so the final progress reflects them.
		updateProgress()
	}

	open fun doChildFinish(task: Task2) {
	}

	override fun doCancel() {
		// Same teardown as an error finish: detach listeners, cancel cancellable children, drop
		// the queue.
		if (pool.size != 0) {
			var children = pool
			pool = ArrayList<Task2>()
			for (t in children) {
				removeChildListeners(t)
				if (t.isCancellable)
					t.cancel()
			}
		}
		queue = ArrayList<Task2>()
	}

	private fun onChildErrorEvent(e: Event?) {
		val te = e as TaskEvent
		val task = te.task
		val uin = task.uin
		val data = taskDataMap.get(uin)
		if (data == null) {
			CrashlyticsFacade.reporter.recordException(IllegalStateException("CompositeTask.onChildError(), data is null, task=" + task))
		}
		else {
            if (task.error != null && data.containsKey(KEY_SKIP_ERROR)) {
                // the child asked for its errors to be skipped
                return
            }
		}
		// prevent task termination until error handled
		te.pendingAsyncCount++
		threadController.post {
			// Re-raises the child's error as this composite's own error event, with completion and
			// retry callbacks that route back to the child.
			val ee = TaskEvent(TaskEvent.errorEventType)
			ee.target = this
			error = task.error
			errorEvent = ee
			ee.completion = ChildErrorRunnable(ee, task, te)
			ee.errorRetryCallback = ChildErrorCallback(this, task, te)
			onErrorSignal.dispatch(ee)
		}
	}

	class ChildErrorCallback(
		val task: Task3,
		val childTask: Task2,
		val childEvent: TaskEvent,
	) : TaskEvent.ErrorRetryCallback {
		/**
		 * Clears the composite's error if asked, then forwards the retry decision to the child's
		 * own retry callback on the child's thread.
		 */
		override fun onRetry(clearError: Boolean, restart: Boolean) {
			if (clearError)
            {
				task.error = null
            }
			childTask.threadController.post {
				checkNotNull(childEvent.errorRetryCallback).onRetry(clearError, restart)
			}
		}
	}

	class ChildErrorRunnable(
		val e: TaskEvent,
		val childTask: Task2,
		val childEvent: TaskEvent,
	) : HostTask {
		/**
		 * isFinishHandled is read on the caller's thread before switching to the child's thread,
		 * where it is copied onto the child's event before that event gets its async response.
		 */
		override fun run() {
			val isFinishedHandled = e.isFinishHandled
			childTask.threadController.post {
				if (isFinishedHandled) childEvent.markFinishHandled()
				childEvent.onAsyncResponse()
			}
		}
	}


	fun addOrNot(task: Task2?) {
		if (task != null) {
			add(task)
		}
	}

	fun add(task: Task2) {
		add(task, false)
	}

	/**
	 * Default mode is parallel, so the child enters the pool right away.
	 */
	fun add(task: Task2, noError: Boolean = false) {
		add(task, noError, MODE_PARALLEL)
	}

	/**
	 * Adds the task in the given mode
	 *
	 * @param task
	 * @param noError - child.error will be ignored
	 * @param isSuccessive       - mode; a successive task starts as soon as the pool becomes empty, null means successive.
	 */
	fun add(task: Task2, noError: Boolean, isSuccessive: String?) {
		var data = HashMap<String, String>()
		if (noError)
			data.put(KEY_SKIP_ERROR, KEY_SKIP_ERROR)
		// DEBUG_ALL_SUCCESSIVE forces successive mode; otherwise a null mode also becomes
		// successive, e.g. add(t, false, null) stores mode "successive".
		data.put(KEY_MODE, (if (DEBUG_ALL_SUCCESSIVE) MODE_SUCCESSIVE else isSuccessive) ?: MODE_SUCCESSIVE)
		add(task, data)
	}

	fun addOrNot(task: Task2?, noError: Boolean = false) {
		addOrNot(task, noError, MODE_PARALLEL)
	}

	fun addOrNot(task: Task2?, noError: Boolean, isSuccessive: String?) {
		if (task != null) {
			this.add(task, noError, isSuccessive)
		}
	}

	fun add(task: Task2, data: HashMap<String, String>) {
		// Insertion always happens on this task's thread and is dropped if this composite has been
		// disposed by then.
		threadController.post {
			if (isDisposed)
				return@post
			if (task.threadController.isCurrentThread()) {
				addWithParams(task, data)
			} else {
				// the task belongs to another thread, wrap it to switch threads
				var wrapper = TargetTask(task, "CompositeTask.threadSwitch for " + task.name)
				if (isWatcher) {
					// For a watcher the wrapper is started immediately, so it goes into the pool
					// through the isRunning branch.
					wrapper.autoStart = false
					wrapper.start()
				}
				addWithParams(wrapper, data)
			}
		}
	}

	/**
	 * Adds the task to the pool or to the queue, according to its mode.
	 * Must be executed on task thread
	 */
	private fun addWithParams(task: Task2?, data: HashMap<String, String>) {
		if (task == null) {
			var r = CrashlyticsFacade.reporter
			r.recordException(IllegalStateException("CompositeTask.add(), task missing, task"));
			return
		}
		// An already finished task is ignored without storing options or becoming a child.
		if (task.isFinished) {
			// the task has already finished, skip it
			return
		}
		val mode: String? = data.get(KEY_MODE)
		when (mode) {
			MODE_PARALLEL, MODE_SUCCESSIVE ->
			{
				/// do nothing
			}
			else ->
			{
				/// report and throw
				var r = CrashlyticsFacade.reporter
				r.setString("mode", mode)
				// Any mode other than parallel or successive is rejected with an exception after
				// the mode is recorded.
				throw(IllegalArgumentException("CompositeTask.add(), unexpected mode"))
			}
		}
		taskDataMap.put(task.uin, data)
		addChild(task)
		// running and parallel tasks go to the pool at once
		if (task.isRunning || MODE_PARALLEL == mode) {
			if (pool.indexOf(task) != -1) {
				var r = CrashlyticsFacade.reporter
				r.setString("", task.toString())
				r.setString("this", this.toString())
				r.recordException(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
			}
			addToPool2(task)
		} else if (MODE_SUCCESSIVE == mode) {
			if (pool.size == 0)//there are no pending tasks, just added successive, start it NOW
			{
				addToPool2(task)
			} else {
				queue.add(task)//queue the successive task
			}
		}

		updateProgress()
		updateLabel()

		// A watcher that is idle restarts itself whenever a child is added, clearing its finished
		// flag first.
		if (isWatcher && !isRunning) {
			if (isFinished) isFinished = false
			start()
		}

		startNextFromQueue()
	}

	private fun addToPool2(task: Task2) {
		threadController.checkThread()
		if (isDebugChildTracking)
		{
			Log.i("addToPool(), task=" + task + ", this=" + this)
		}

		// the task may already be finished
		if (task.isFinished) {
			CrashlyticsFacade.reporter.recordException(IllegalStateException("task is finished: " + task + ", skipped"))
			return
		}

		pool.add(task)
		addChildListeners(task)
		// Children are started here only for a running, non-watcher composite outside doInit();
		// before start, doStart() launches them.
		if (isRunning && !isWatcher && !task.isRunning && !isInitializing) {
			startChild(task)
		}
		updateProgress()
	}

	fun remove(task: Task2) {
		if (isDisposed) {
			// Removing from a disposed composite is an error and throws.
			throw IllegalStateException("the task is disposed, task=" + this)
		}
		removeChild(task)
		taskDataMap.remove(task.uin)
		queue.remove(task)


		// Listeners exist only for pooled children, so they are removed only when the task was in
		// the pool.
		if (pool.remove(task)) {
			// task has been in the pool
			removeChildListeners(task)
		}
		if (pool.contains(task)) {
			CrashlyticsFacade.reporter.recordException(IllegalStateException("Pool contains task" + ", this=" + this + ", task=" + task))
		}
		if (queue.contains(task)) {
			CrashlyticsFacade.reporter.recordException(IllegalStateException("Queue contains task" + ", this=" + this + ", task=" + task))
		}
	}

	/**
	 * Calculates progress of all tracked tasks
	 */
	private fun updateProgress() {
		var progress = 0f
		var target = 0

		var child: Task2?
		var i = 0
		// Children with NaN units or zero totalUnits are skipped; e.g. 3 of 10 and 4 of 5, plus
		// one child with totalUnits 0, give progress(7, 15).
		while (i < trackedTasks.size) {
			child = trackedTasks[i]
			// some tasks have NaN progress value, avoid dispatching NaN
			if (!child!!.units.toFloat().isNaN() && child.totalUnits != 0) {
				// The sum is kept as Float and truncated to Int only once, after all children.
				progress += child.units.toFloat()
				target += child.totalUnits
			}
			i++
		}
		// Calls the base method directly, since this class's own progress() override logs a
		// warning.
		super.progress(progress.toInt(), target)
	}

	override fun progress(current: Int, target: Int) {
		super.progress(current, target)
		Log.warning("CompositeTask.progress() is not expected to be called")
	}

	/**
	 * Calculates label from first child with non-null label
	 */
	private fun updateLabel() {
		// An empty pool clears the label; with a non-empty pool where no child has a label, the
		// previous label is kept.
		if (pool.size == 0) {
			label = null
			return
		}
		var child: Task2?
		var i = 0
		while (i < pool.size) {
			child = pool[i]
			if (child!!.label != null) {
				label = child.label
				break
			}
			i++
		}
	}

	private fun addChildListeners(task: Task2?) {
		task!!.onStartSignal.add(onChildStart)
		task.onProgressSignal.add(onChildProgress)
		task.onLabelChangeSignal.add(onChildLabelChange)
		task.onErrorSignal.add(onChildError)
		task.onFinishSignal.add(onChildFinish)
	}

	private fun removeChildListeners(task: Task2?) {
		task!!.onStartSignal.remove(onChildStart)
		task.onProgressSignal.remove(onChildProgress)
		task.onLabelChangeSignal.remove(onChildLabelChange)
		task.onErrorSignal.remove(onChildError)
		task.onFinishSignal.remove(onChildFinish)
	}

	override fun doNeed(): Boolean {
		// The composite counts as needed while any child is pooled or queued.
		return isNeed
				|| (pool.size != 0)
				|| (queue.size != 0)
	}

	override fun doStart() {
		if (isDisposed) {
			// Starting a disposed composite is only reported; start continues.
			CrashlyticsFacade.reporter?.let {
				it.setString("this", this.toString())
				it.setString("name", this.name)
				it.recordException(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
			}
		}
		isInitializing = true
		doInit()
		isInitializing = false
		// doInit() may finish the composite, in which case nothing else is started.
		if (isFinished) {
			return
		}
		finishedTaskCount = 0
		var child: Task2?
		var i = 0
		while (i < this.children.size) {
			child = this.children[i]
			// Children already running before start are tracked now, since their start events were
			// missed.
			if (child!!.isRunning) trackedTasks.add(child)
			i++
		}
		updateProgress()
		updateLabel()
		if (isFinished) {
			return
		}
		// With no children at all the composite completes at once.
		if (pool.size == 0 && queue.size == 0) {
			done()
			return
		}
		// A copy is used so that changes to the pool while children start do not disturb the start
		// sequence.
		var startQueue = ArrayList<Task2>(this.pool.size)
		var n = pool.size
		i = 0
		while (i < n) {
			var task = pool.get(i)
			startQueue.add(i, task)
			i++
		}
		this.startQueue = startQueue
		processStartQueue.invoke()
	}

	override fun doDispose() {
		// Collections are cleared before the base disposal runs.
		pool.clear()
		queue.clear()
		taskDataMap.clear()
		super.doDispose()
	}

	override fun toString(): String {
		var r = "CompositeTask, name=" + name
		if (pool.size == 0)
			r += ", no children"
		else {
			for (task in pool) {
				r += NameHashes.format("\nchild=" + task)
			}
		}
		return r
	}

	override fun doAfterFinish() {
		// detach the children
		var n = children.size
		var i = 0
		while (i < n) {
			var child = children.get(i)
			child.parent = null
			i++
		}
		children.clear()
		trackedTasks.clear()
	}

	companion object {
		const val KEY_MODE = "mode"
		const val KEY_SKIP_ERROR: String = "skipError"
		private const val MODE_SUCCESSIVE = "successive" // starts after the pooled tasks finish
		private const val MODE_PARALLEL = "parallel" // starts right away, alongside the pooled tasks

		// used for debugging
		@JvmField
		var DEBUG_ALL_SUCCESSIVE = false
	}


}
