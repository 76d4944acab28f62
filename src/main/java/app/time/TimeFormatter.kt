package app.time

import rs.lib.mp.event.MotionSignal

/**
 * The time format that clocks and labels use, as [CurrentTimeFormat] keeps it
 */
object TimeFormatter {
    @JvmStatic
    fun getFormatter(): TimeFormat = CurrentTimeFormat.format

    @JvmStatic
    fun setFormat(format: TimeFormat) {
        CurrentTimeFormat.format = format
    }

    @JvmStatic
    fun getOnFormatChange(): MotionSignal<Unit> = CurrentTimeFormat.changedEvent
}
