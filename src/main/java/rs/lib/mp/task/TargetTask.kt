/*
 * Stands in for another task and mirrors its outcome on this task's own thread. The target is
 * either passed in or built by a TaskBuilder at start, or a HostTask is run in its place and this
 * task then finishes. Starting, cancelling and detaching the target are posted to the target's
 * thread controller. The target's start, progress, error and finish events are posted back to this
 * task's thread controller, where they start, update, fail, cancel or finish this task. Listeners
 * are kept as fields so the same instances can be removed in doFinish.
 */
package rs.lib.mp.task

import app.services.CrashlyticsFacade
import core.HostTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ThreadController

class TargetTask: Task2 {
    private val startListener: (TaskEvent) -> Unit = { e -> onTargetStarted(this, e) }
    private val progressListener: ObjectEventListener<Event> = object: ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val e = value as TaskEvent
            // Events that arrive after this task's thread controller is disposed are dropped;
            // otherwise progress is copied on this task's own thread and only while it is running.
            threadController.isDisposed && return
            threadController.post { updateProgress(this@TargetTask, e) }
        }

        private fun updateProgress(thiz: TargetTask, e: TaskEvent) {
            if (!thiz.isRunning) {
                return
            }
            thiz.progress(e.units, e.totalUnits)
        }
    }
    private val errorListener: (TaskEvent) -> Unit = { e -> onTargetError(this, e) }
    private val finishListener: (TaskEvent) -> Unit = { e -> onTargetFinished(this, e) }

    var autoStart = true
    var target: Task2? = null
        private set

    private var builder: TaskBuilder? = null
    private var runnable: HostTask? = null
    /**
     * Thread on which the target is started, cancelled and detached; doStart throws if it is null.
     */
    private var targetThreadController: ThreadController? = null

    /**
     * Uses the target's own thread controller and rejects a target that has none.
     */
    constructor(target: Task2) {
        this.target = target
        this.targetThreadController = target.threadController
        if (targetThreadController == null) {
            throw IllegalStateException("targetThreadController is null")
        }
    }

    constructor(target: Task2, name: String): this (target) {
        this.name = name
    }

    /**
     * The target is created by the builder only when startTarget runs on targetThreadController.
     */
    constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) {
        this.targetThreadController = targetThreadController
        this.builder = targetTaskBuilder
    }

    /**
     * There is no target task: the HostTask is run on targetThreadController, and this task then
     * finishes on its own thread.
     */
    constructor(targetThreadController: ThreadController, runnable: HostTask) {
        this.targetThreadController = targetThreadController
        this.runnable = runnable
    }

    override fun doCancel() {
        // Nothing is cancelled while there is no target, as with an unused builder or a HostTask.
        val target = this.target ?: return
        checkNotNull(targetThreadController).post { cancelTarget(target) }
    }

    override fun doFinish(e: TaskEvent) {
        // Listeners are removed on the target's thread, the same thread on which startTarget added
        // them.
        checkNotNull(targetThreadController).postLater { detachListeners(this) }
    }

    override fun doStart() {
        if (isFinished) {
            throw IllegalStateException("Already finished")
        }
        val targetThreadController = this.targetThreadController
        if (targetThreadController != null) {
            targetThreadController.post { startTarget(this) }
            return
        }
        // Before throwing, the task's state and name are stored as crash-report keys.
        CrashlyticsFacade.setBoolean("running", isRunning)
        CrashlyticsFacade.setBoolean("finished", isFinished)
        CrashlyticsFacade.setString("name", name)
        throw IllegalStateException("targetThreadController is null")
    }

    companion object {
        private fun cancelTarget(target: Task2) {
            if (!target.isRunning) {
                return
            }
            target.cancel()
        }

        private fun detachListeners(thiz: TargetTask) {
            val target = thiz.target ?: return
            target.onStartSignal.remove(thiz.startListener)
            target.onProgressSignal.removeListener(thiz.progressListener)
            target.onErrorSignal.remove(thiz.errorListener)
            target.onFinishSignal.remove(thiz.finishListener)
        }

        private fun startTarget(thiz: TargetTask) {
            // A disposed owner thread cannot take the target's events any more, so this task is
            // cancelled instead of starting the target.
            if (thiz.threadController.isDisposed) {
                thiz.cancel()
                return
            }
            // A cancel may land between posting and running this block; the target is then left
            // untouched.
            if (thiz.isCancelled) {
                return
            }
            val runnable = thiz.runnable
            if (runnable != null) {
                runnable.run()
                // run is synchronous, so once it returns the task is finished on its own thread,
                // unless it stopped meanwhile.
                thiz.threadController.postLater { finishRunnableTask(thiz) }
                return
            }
            thiz.builder?.let {
                // The builder never replaces an existing target; it throws instead.
                if (thiz.target != null) {
                    throw IllegalStateException("target is not null")
                }
                thiz.target = it.build()
            }
            val target = thiz.target ?: throw NullPointerException("target is null")
            // A target that has already finished sends no more events, so its outcome is copied
            // directly.
            if (target.isFinished) {
                thiz.threadController.postLater { completeFromTarget(thiz, target) }
                return
            }
            target.onStartSignal.add(thiz.startListener)
            target.onProgressSignal.addListener(thiz.progressListener)
            target.onErrorSignal.add(thiz.errorListener)
            target.onFinishSignal.add(thiz.finishListener)
            // A target that is already running is joined rather than restarted; its later events
            // still reach this task.
            if (!target.isRunning) {
                target.start()
            }
        }

        private fun finishRunnableTask(thiz: TargetTask) {
            if (!thiz.isRunning) {
                return
            }
            thiz.done()
        }

        private fun completeFromTarget(thiz: TargetTask, target: Task2) {
            if (!thiz.isRunning) {
                return
            }
            // The outcome is checked in this order: cancelled first, then error, then done.
            if (target.isCancelled) {
                thiz.cancel()
                return
            }
            target.error?.let {
                thiz.errorFinish(it)
                return
            }
            thiz.done()
        }

        private fun onTargetError(thiz: TargetTask, e: TaskEvent) {
            thiz.threadController.isDisposed && return
            // The extra pending count keeps the target's error event open; TargetRunnable settles
            // it by calling onAsyncResponse on that event.
            e.pendingAsyncCount = e.pendingAsyncCount + 1
            thiz.threadController.post { raiseErrorEvent(thiz, e) }
        }

        /**
         * Completion of this task's error event: it reads whether the finish was handled and
         * replays that on the target's original event, on the target's thread.
         */
        private class TargetRunnable(private val event: TaskEvent, private val task: Task2, private val source: TaskEvent): HostTask {
            override fun run() {
                val finishRequired = event.isFinishHandled
                task.threadController.post { finishTaskEvent(finishRequired, source) }
            }

            private fun finishTaskEvent(finishRequired: Boolean, e: TaskEvent) {
                if (finishRequired) {
                    e.markFinishHandled()
                }
                e.onAsyncResponse()
            }
        }

        private fun raiseErrorEvent(thiz: TargetTask, e: TaskEvent) {
            // A new error event is raised on this task with the target's error; its completion and
            // retry callbacks route the answers back to the target's event e.
            val event = TaskEvent(TaskEvent.errorEventType).apply {
                target = thiz
                val target = checkNotNull(thiz.target)
                thiz.error = target.error
                thiz.errorEvent = this
                completion = TargetRunnable(this, target, e)
                errorRetryCallback = TargetFinishListener(thiz, target, e)
            }
            thiz.onErrorSignal.dispatch(event)
        }

        /**
         * Forwards a retry decision made on this task's error event to the target's original
         * event. A retry clears this task's error first, and the call then reaches the source
         * event's own retry callback on the target's thread.
         */
        private class TargetFinishListener(
            private val thiz: TargetTask,
            private val task: Task2,
            private val source: TaskEvent
        ) : TaskEvent.ErrorRetryCallback {
            override fun onRetry(doRetry: Boolean, force: Boolean) {
                if (doRetry) {
                    thiz.error = null
                }
                task.threadController.post { notifyListener(source, doRetry, force) }
            }

            private fun notifyListener(event: TaskEvent, doRetry: Boolean, force: Boolean) {
                val listener = checkNotNull(event.errorRetryCallback)
                listener.onRetry(doRetry, force)
            }
        }

        private fun onTargetFinished(thiz: TargetTask, e: TaskEvent) {
            thiz.threadController.isDisposed && return
            thiz.threadController.post { checkTargetResult(thiz) }
        }

        private fun checkTargetResult(thiz: TargetTask) {
            if (!thiz.isRunning) {
                return
            }
            // As in completeFromTarget, a cancelled target cancels this task; otherwise its error
            // or success decides the finish.
            val target = checkNotNull(thiz.target)
            if (target.isCancelled) {
                thiz.cancel()
                return
            }
            val error = target.error
            if (error != null) {
                thiz.errorFinish(error)
            } else {
                thiz.done()
            }
        }

        /**
         * If someone else starts the target, its start signal also starts this task, unless this
         * task has already finished or is running.
         */
        private fun onTargetStarted(thiz: TargetTask, e: TaskEvent) {
            thiz.threadController.isDisposed && return
            thiz.threadController.post { startIfNotRunning(thiz) }
        }

        private fun startIfNotRunning(thiz: TargetTask) {
            if (thiz.isFinished) {
                return
            }
            if (!thiz.isRunning) {
                thiz.start()
            }
        }
    }
}
