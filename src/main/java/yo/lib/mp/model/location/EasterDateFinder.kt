/*
 * Gives the epoch millis for Easter Sunday of a year, in the Western or Eastern reckoning, by
 * looking it up in a fixed per-year table. A year is turned into a table index by subtracting
 * 2018. A year outside the table falls back to April 16. The date is built at midnight in the app
 * time zone from TimeUtils.
 */
package yo.lib.mp.model.location

import java.util.Calendar
import time.CalendarFactory
import time.TimeUtils

object EasterDateFinder {
    /**
     * Month is 1-based as written in the table (4 means April); find converts it to the 0-based
     * Calendar month.
     */
    private class EasterDate(val month: Int, val date: Int)

    /**
     * Holds both reckonings for one year; find picks west or east by its useWest flag.
     */
    private class Year(val west: EasterDate, val east: EasterDate)

    // One entry per year, starting with 2018
    private val dates = arrayOf(
        Year(EasterDate(4, 1), EasterDate(4, 8)),
        Year(EasterDate(4, 21), EasterDate(4, 28)),
        Year(EasterDate(4, 12), EasterDate(4, 19)),
        Year(EasterDate(4, 4), EasterDate(5, 2)),
        Year(EasterDate(4, 17), EasterDate(4, 24)),
        Year(EasterDate(4, 9), EasterDate(4, 16)),
        Year(EasterDate(3, 31), EasterDate(5, 5)),
        Year(EasterDate(4, 20), EasterDate(4, 20)),
        Year(EasterDate(4, 5), EasterDate(4, 12)),
        Year(EasterDate(3, 28), EasterDate(5, 2)),
        Year(EasterDate(4, 16), EasterDate(4, 16)),
        Year(EasterDate(4, 1), EasterDate(4, 8)),
        Year(EasterDate(4, 21), EasterDate(4, 28)),
        Year(EasterDate(4, 13), EasterDate(4, 13)),
        Year(EasterDate(3, 28), EasterDate(5, 2)),
        Year(EasterDate(4, 17), EasterDate(4, 24)),
        Year(EasterDate(4, 9), EasterDate(4, 9)),
        Year(EasterDate(3, 25), EasterDate(4, 29)),
        Year(EasterDate(4, 13), EasterDate(4, 20)),
        Year(EasterDate(4, 5), EasterDate(4, 5)),
        Year(EasterDate(4, 25), EasterDate(4, 25))
    )

    /**
     * Returns epoch millis of the start of Easter Sunday in [year].
     */
    fun find(year: Int, useWest: Boolean): Long {
        /**
         * clear() zeroes every field, including the time of day, so the result is the start of the
         * day and not the current time.
         */
        val calendar = CalendarFactory.createCalendar()
        calendar.clear()
        calendar.setTimeZone(TimeUtils.getTimeZone())
        calendar.set(Calendar.YEAR, year)
        val result = calendar
        /**
         * Index into dates. The 21 entries cover 2018 through 2038. For example, 2020 gives i = 2,
         * so west is (4, 12), which is set as MONTH 3, DATE 12. 2017 gives i = -1 and takes the
         * fallback.
         */
        val i = year - 2018
        if (i >= 0 && i <= dates.size - 1) {
            val yearDates = dates[i]
            val date = if (useWest) yearDates.west else yearDates.east
            result.set(Calendar.MONTH, date.month - 1)
            result.set(Calendar.DATE, date.date)
            return result.timeInMillis
        }

        // fallback April 16
        result.set(Calendar.MONTH, 3)
        /**
         * MONTH 3 is April because Calendar months are 0-based.
         */
        result.set(Calendar.DATE, 16)
        return result.timeInMillis
    }
}
