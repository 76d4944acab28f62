package d7

import app.time.GuideTimer
import rs.lib.mp.event.ObjectEventListener
import script.Script

/**
 * A script that ticks itself from its own frame timer while updates are enabled; the tick gets
 * the milliseconds since the previous one.
 */
abstract class TimerScript : Script() {
    protected val ticker = GuideTimer(16)

    private val tickListener = ObjectEventListener<GuideTimer> { tick(it.deltaMs) }

    init {
        ticker.onTick.add(tickListener)
    }

    fun setUpdateEnabled(value: Boolean) {
        ticker.setRunning(value)
    }

    override fun onStart() {
        setUpdateEnabled(true)
    }

    override fun onStop() {
        ticker.stop()
        doFinish()
    }

    override fun onCancel() {
        ticker.stop()
        doFinish()
    }

    /** Called once when the script ends, finished or cancelled. */
    protected open fun doFinish() {
    }
}
