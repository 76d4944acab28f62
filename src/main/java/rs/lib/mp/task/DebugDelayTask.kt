/*
 * Finishes itself after a fixed delay: doStart records the start time and starts a one-tick timer,
 * and the tick listener labels the task with the elapsed and requested milliseconds, then calls
 * done.
 */
package rs.lib.mp.task

import core.Platform
import rs.lib.mp.event.ObjectEventListener
import app.time.GuideTimer

class DebugDelayTask(val millis: Long): Task2() {
	private val timer = GuideTimer(millis, 1)
    private var startTime: Long = 0
    private val timerListener: ObjectEventListener<GuideTimer> = object: ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            val time = Platform.currentTimeMillis() - startTime
            label = "debug, time=$time/$millis"
            done()
        }
    }

	init {
		timer.onTick.addListener(timerListener)
		progressable = true
	}

    /**
     * The listener is removed here because it was added in init, so a finished task stops reacting
     * to the timer.
     */
    override fun doFinish(e: TaskEvent) {
        timer.stop()
        timer.onTick.removeListener(timerListener)
    }

    override fun doStart() {
        startTime = Platform.currentTimeMillis()
        timer.start()
    }

    override fun toString(): String {
        return super.toString() + ", millis=" + millis
    }
}
