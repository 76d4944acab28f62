/*
 * Checks TimeUtils in four areas: conversion between GMT and zone-local milliseconds, the calendar
 * readers, text formatting and parsing, and the settable current time that signals onChange.
 */
package time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeUtilsTest {
    /**
     * The month is passed from 1, so 3 is March, as the formatted text "2024-03-10" confirms.
     */
    private val gmt = TimeUtils.toMillis(2024, 3, 10, 22, 30, 0)

    @Test
    fun localTimeReadsTheZonesCalendar() {
        // 22:30 GMT is 01:30 of the next day at +3 hours, and back again.
        val local = TimeUtils.gmtToLocal(gmt, 3f)
        assertEquals(1, TimeUtils.getHours(local))
        assertEquals(11, TimeUtils.getDayOfMonth(local))
        // getMonth counts from zero, so March reads back as 2.
        assertEquals(2, TimeUtils.getMonth(local))
        assertEquals(gmt, TimeUtils.localToGmt(local, 3f))
        // The local time falls on the 11th and the GMT time on the 10th, which makes one day
        // between them.
        assertEquals(1L, TimeUtils.daysBetween(local, gmt))
        // With the flag true, a time compares equal to the start of its own day.
        assertEquals(0, TimeUtils.compare(gmt, TimeUtils.getDayStart(gmt), true))
    }

    @Test
    fun textRoundTripsAndBadTextIsUnset() {
        assertEquals("2024-03-10T22:30:00", TimeUtils.format(gmt))
        assertEquals(gmt, TimeUtils.parse("2024-03-10T22:30:00Z"))
        assertEquals(gmt, TimeUtils.parse("2024-03-10T22:30:00.000Z"))
        // A widget's time of day reads as the time since midnight.
        assertEquals(15 * TimeUtils.HOUR_MS, TimeUtils.parseTime("15:00"))
        // Unparseable text and null both give the unset value. Empty text gives a value that
        // isValid rejects.
        assertTrue(TimeUtils.isUnset(TimeUtils.parse("soon")))
        assertTrue(TimeUtils.isUnset(TimeUtils.parse(null)))
        assertFalse(TimeUtils.isValid(TimeUtils.parse("")))
    }

    @Test
    fun aFixedTimeIsNowAndTellsListeners() {
        var changes = 0
        val listener: (Unit) -> Unit = { changes++ }
        TimeUtils.onChange.add(listener)
        try {
            TimeUtils.setCurrentTime(gmt)
            assertEquals(gmt, TimeUtils.now())
            assertEquals(1, changes)
        } finally {
            // Passing 0 hands now() back to the running clock. The check after the finally block
            // relies on this: now() must then be later than the fixed 2024 time.
            TimeUtils.setCurrentTime(0L)
            TimeUtils.onChange.remove(listener)
        }
        assertTrue(TimeUtils.now() > gmt)
    }
}
