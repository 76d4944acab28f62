package util

import time.TimeUtils
import java.util.Locale

/**
 * Text of numbers, times and dates
 */
object StringFormatter {
    /**
     * printf-style formatting, the same in every locale
     */
    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String = String.format(Locale.US, pattern, *args)

    /**
     * 5 gives "05"
     */
    @JvmStatic
    fun twoDigits(n: Int): String = n.toString().padStart(2, '0')

    @JvmStatic
    fun padTwoDigits(n: Int): String = twoDigits(n)

    /**
     * 8.25 gives "8:15"
     */
    @JvmStatic
    fun formatHours(hours: Float): String {
        val minutes = Math.round(hours * 60)
        return (minutes / 60).toString() + ":" + twoDigits(minutes % 60)
    }

    /**
     * 3723 seconds give "1h 2m 3s"
     */
    @JvmStatic
    fun formatDuration(seconds: Long): String = TimeUtils.formatDuration(seconds * 1000)

    /**
     * The date under the clock: "Mon, Jun 5" in English, the day before the month elsewhere
     */
    @JvmStatic
    fun format(month: String, weekDay: String, day: String, localeId: String): String {
        if (localeId.startsWith("en")) return "$weekDay, $month $day"
        return "$weekDay, $day $month"
    }

    /**
     * "Monday, 5"
     */
    @JvmStatic
    fun formatDayAndDate(dayName: String, dayNumber: String, language: String): String {
        if (language == "ja" || language == "chs" || language == "cht" || language == "ko") return "$dayNumber $dayName"
        return "$dayName, $dayNumber"
    }
}
