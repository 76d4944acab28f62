/*
 * Parses pattern strings into TimeFormat and checks that an H pattern gives a 24-hour clock and an
 * h pattern gives a 12-hour clock with am or pm.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFormatTest {
    /**
     * 13:05:09 as milliseconds from midnight: 46,800,000 + 300,000 + 9,000 = 47,109,000.
     */
    private val time = 13 * 3_600_000L + 5 * 60_000L + 9_000L

    @Test
    fun hourPatternChoosesTheClock() {
        val h24 = checkNotNull(TimeFormat.parse("H:mm:ss"))
        assertEquals("13:05", h24.formatTimeOptions(time, false, true, false))
        // With the first flag set, the seconds are shown as well.
        assertEquals("13:05:09", h24.formatTimeOptions(time, true, false, false))
        val h12 = checkNotNull(TimeFormat.parse("h:mm:ss"))
        assertEquals("1:05 pm", h12.formatTimeOptions(time, false, true, false))
        assertEquals("9:05 am", h12.formatTimeOptions(time - 4 * 3_600_000L, false, true, false))
    }
}
