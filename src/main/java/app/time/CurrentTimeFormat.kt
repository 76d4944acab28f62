/*
 * Holds the app-wide time format: a custom TimeFormat once one is assigned, otherwise a default
 * built once from the system 24-hour setting when this object is first used. Assigning a different
 * instance dispatches changedEvent; equality is by reference, since TimeFormat defines no equals.
 */
package app.time

import android.text.format.DateFormat
import core.AppHolder
import rs.lib.mp.event.MotionSignal

object CurrentTimeFormat {
    private var customFormat: TimeFormat? = null
    val changedEvent = MotionSignal<Unit>()

    @JvmStatic
    fun createDefaultFormat(): TimeFormat {
        val pattern = if (DateFormat.is24HourFormat(AppHolder.context)) {
            "H:mm:ss"
        } else {
            "h:mm:ss"
        }
        return checkNotNull(TimeFormat.parse(pattern))
    }

    private val defaultFormat = createDefaultFormat()

    @JvmStatic
    var format: TimeFormat
        get() {
            if (customFormat != null) return customFormat as TimeFormat
            return defaultFormat
        }
        set(value) {
            if (customFormat == value) return
            customFormat = value
            changedEvent.dispatch()
        }

}
