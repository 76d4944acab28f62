/*
 * Keeps the lowest and highest temperature samples, each with its time.
 */
package yo.lib.mp.model.location.weather

import geom.FloatPoint
import time.TimeUtils

class TemperaturePointRange(@JvmField var min: FloatPoint?, @JvmField var max: FloatPoint?) {
    /**
     * NaN is skipped, and the first sample creates both points. Later samples replace a point only
     * when strictly beyond it, so ties keep the earlier time: 5 at t1, 3 at t2, 5 at t3 give min 3
     * at t2 and max 5 at t1.
     */
    fun expand2(time: Long, value: Float) {
        if (value.isNaN()) return
        min?.let {
            if (value < it.value) {
                it.time = time
                it.value = value
            }
        } ?: run {
            min = FloatPoint(time, value)
        }

        max?.let {
            if (value > it.value) {
                it.time = time
                it.value = value
            }
        } ?: run {
            max = FloatPoint(time, value)
        }
    }

    /**
     * Shifts times in place, so a second call shifts them again.
     */
    fun toLocalTime(offset: Float) {
        min?.let { it.time = TimeUtils.toLocalTime(it.time, offset) }
        // Skip max when it shares the point already shifted through min
        if (min !== max) {
            max?.let { it.time = TimeUtils.toLocalTime(it.time, offset) }
        }
    }

    override fun toString(): String {
        return "min...\n${min}\nmax....\n$max"
    }
}
