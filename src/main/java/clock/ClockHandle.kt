/*
 * Rotates one clock handle view to match a time, either at once or with a short animated step. The
 * angle in degrees is the computed value times the per-type speed from speeds. For example, 15
 * minutes gives 90 degrees and 3.5 hours gives 105. Moment changes and the hours handle set the
 * rotation directly. Minute updates from ClockController on other types start a ticker-driven
 * motion: the hand sweeps from the previous value to the new one over 200 ms, then wobbles around
 * the target for 400 ms.
 */
package clock

import time.TimeUtils
import core.Log
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.time.Moment
import kotlin.math.PI
import kotlin.math.sin

class ClockHandle(
        private val clock: ClockController,
        private val type: String,
        private val view: DisplayObject) {
    /**
     * NaN means the view does not show a settled value, so the next update always rotates the view.
     */
    private var value = Float.NaN
    /**
     * True while frameListener is attached to the motion ticker.
     */
    private var moving: Boolean = false
    private var startTime = 0L

    private val momentListener = object : ObjectEventListener<Any?> {
        override fun onEvent(moment: Any?) {
            val time = clock.moment.localTime
            updateRotation(time)
        }
    }

    init {
        clock.moment.onChange.add(momentListener)
        updateRotation(clock.moment.localTime)
    }

    private fun computeValue(time: Long): Float {
        // Hours include the minute fraction so the hour hand moves between whole hours; for
        // example, 14:30 gives 14.5. Unknown types give 0.
        return when(type) {
            "hours" -> TimeUtils.getHours(time) + TimeUtils.getMinutes(time) / 60f
            "minutes" -> TimeUtils.getMinutes(time).toInt().toFloat()
            "seconds" -> TimeUtils.getSeconds(time).toInt().toFloat()
            else -> 0f
        }
    }

    private fun updateRotation(time: Long) {
        val value = computeValue(time)
        if(!this.value.isNaN() && value == this.value) return
        this.value = value
        val angle = value * speeds.getValue(type) * PI / 180
        view.rotation = angle.toFloat()
    }

    private fun startMotion() {
        if(moving) {
            Log.log("ClockHandle.startMotion(), alread running")
            return
        }
        moving = true
        startTime = Platform.currentTimeMillis()
        clock.motionTicker.onTick.add(frameListener)
    }

    fun dispose() {
        clock.moment.onChange.remove(momentListener)
        if(moving) {
            moving = false
            clock.motionTicker.onTick.remove(frameListener)
        }
    }

    fun onTimeChanged(time: Long) {
        // A new minute that arrives mid-motion cancels the animation and snaps the view to the new
        // time. Clearing value forces updateRotation to apply it.
        if(moving) {
            moving = false
            clock.motionTicker.onTick.remove(frameListener)
            this.value = Float.NaN
            updateRotation(time)
            return
        }

        if(type == "hours") {
            updateRotation(time)
            return
        }
        val value = computeValue(time)
        if(!this.value.isNaN() && value == this.value) return
        // The value is stored before startMotion so that frameListener animates toward the new
        // value.
        this.value = value

        startMotion()
    }

    private val frameListener = object : ObjectEventListener<Long> {

        override fun onEvent(tick: Long) {
            val time = Platform.currentTimeMillis() - startTime
            if(time > 200) {
                val t = time - 200
                val a = value * speeds.getValue(type)
                val k = t/400.0f
                // The wobble amplitude is 2 degrees scaled by 1 - k, with two sine periods over
                // 400 ms. For example, at t = 50, k is 0.125 and the offset is 2 * 0.875 *
                // sin(0.5π) = 1.75 degrees.
                var winkle = a + 2.0*(1-k)*sin(4*k*PI)
                var angle = winkle.toFloat() * PI / 180
                view.rotation = angle.toFloat()
                if(t < 400) {
                    return
                }
                // Ends the motion once 600 ms have passed since startMotion.
                moving = false
                clock.motionTicker.onTick.remove(this)
                return;
            }
            val p = time.toFloat()/200
            // Sweeps linearly from the previous value's angle to the new one. For example, minute
            // 15 at 100 ms gives 14 * 6 + 0.5 * 6 = 87 degrees.
            val a = (value - 1) * speeds.getValue(type) + p*speeds.getValue(type)
            val angle = a * PI / 180
            view.rotation = angle.toFloat()
        }
    }

    companion object {
        // seconds and minutes use the same speed
        private val speeds = linkedMapOf("minutes" to 6, "hours" to 30, "seconds" to 6)
    }
}
