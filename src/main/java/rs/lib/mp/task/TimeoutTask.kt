/*
 * While the task is running, child events are passed on to it. Progress copies the child's units,
 * errors go through retranslateOnError, and the child's finish turns into done or errorFinish. A
 * timer tick instead clears any error, sets completed, dispatches resultSignal and calls done.
 * doFinish stops the timer and detaches every listener. It cancels the child only when this task
 * was cancelled and the child had not yet finished.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import app.time.GuideTimer

/**
 * Runs the child task and finishes when the child finishes or when the timer fires.
 */
class TimeoutTask(millis: Long, childTask: Task2): Task2() {
	private val timer = GuideTimer(millis, 1)
    val child: Task2 = childTask
    var resultSignal: MotionSignal<Unit> = MotionSignal()


    /**
     * When set, start finishes at once if the child is not already running, and the child is not
     * started.
     */
    var skipIfIdle = false

    /**
     * When set, a child error still ends this task with done.
     */
    var isIgnoreError = false

    /**
     * Set only by the timer tick, so it tells whether the timeout rather than the child ended the
     * task.
     */
    var completed = false
    private val timerListener: ObjectEventListener<GuideTimer> = object: ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            // The tick overrides any error the child reported earlier, so the task finishes
            // without an error.
            error = null
            errorEvent = null
            completed = true
            resultSignal.dispatch(null)
            done()
        }
    }
    private val progressListener: ObjectEventListener<Event> = object: ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            progress(child.units, child.totalUnits)
        }
    }
    private val childErrorListener: ObjectEventListener<TaskEvent> = object: ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            retranslateOnError(value)
        }
    }
    private val childFinishListener: ObjectEventListener<TaskEvent> = object: ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // A cancelled child does not finish this task; the timer or an outside cancel ends it.
            if (child.isCancelled) return
            child.error?.let {
                if (isIgnoreError) {
                    done()
                    return
                }
                errorFinish(it)
                return
            }
            done()
        }
    }

	init {
		timer.onTick.addListener(timerListener)
	}

    override fun doFinish(e: TaskEvent) {
        timer.stop()
        timer.onTick.removeListener(timerListener)
        child.onErrorSignal.removeListener(childErrorListener)
        child.onFinishSignal.removeListener(childFinishListener)
        child.onProgressSignal.removeListener(progressListener)
        if (isCancelled && !child.isFinished) {
            child.cancel()
        }
    }

    override fun doStart() {
        if (skipIfIdle && !child.isRunning) {
            done()
            return
        }
        child.onErrorSignal.addListener(childErrorListener)
        child.onFinishSignal.addListener(childFinishListener)
        child.onProgressSignal.addListener(progressListener)
        // A child that is already running is joined rather than restarted; only the timer is
        // started fresh.
        if (!child.isRunning) {
            child.start()
        }
        timer.start()
    }

}
