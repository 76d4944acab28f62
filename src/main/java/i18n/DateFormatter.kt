package i18n

import app.time.CurrentTimeFormat
import time.TimeUtils
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * Day and month names in the app's language, and times in the app's time format
 */
object DateFormatter {
    private var symbols: DateFormatSymbols? = null

    private fun symbols(): DateFormatSymbols {
        return symbols ?: DateFormatSymbols.getInstance(toLocale(Localizer.getLanguage())).also { symbols = it }
    }

    /**
     * The Java locale of an app language: "chs" and "cht" are Simplified and Traditional Chinese
     */
    private fun toLocale(language: String): Locale {
        return when (language) {
            "chs" -> Locale.SIMPLIFIED_CHINESE
            "cht" -> Locale.TRADITIONAL_CHINESE
            else -> Locale(language)
        }
    }

    /**
     * Drops the names of the previous language after a locale change
     */
    @JvmStatic
    fun reset() {
        symbols = null
    }

    /**
     * Short day names, Sunday first
     */
    @JvmStatic
    fun shortDayNames(): Array<String> = symbols().shortWeekdays.copyOfRange(1, 8)

    /**
     * Day names, Sunday first
     */
    @JvmStatic
    fun longDayNames(): Array<String> = symbols().weekdays.copyOfRange(1, 8)

    /**
     * Day names, Sunday first
     */
    @JvmStatic
    fun getWeekdayNames(): Array<String> = longDayNames()

    /**
     * The short name of the day of [time] (a local time) in [language]
     */
    @JvmStatic
    fun formatWeekday(time: Long, language: String): String {
        return DateFormatSymbols.getInstance(toLocale(language)).shortWeekdays[TimeUtils.getDayOfWeek(time)]
    }

    /**
     * Short day names indexed by day of week, 1 for Sunday to 7 for Saturday; index 0 is empty.
     */
    @JvmStatic
    fun getWeekDayNames(): Array<String> = symbols().shortWeekdays

    /**
     * Short month names, 0 for January
     */
    @JvmStatic
    fun getMonthNames(): Array<String> = symbols().shortMonths

    /**
     * [time] in the app's time format, which the settings choose for every locale
     */
    @JvmStatic
    fun formatTime(locale: String, time: Long, forceMax: Boolean, addSuffix: Boolean, seconds59: Boolean): String {
        return CurrentTimeFormat.format.formatTimeOptions(time, forceMax, addSuffix, seconds59)
    }
}
