package time

import java.util.Calendar

object CalendarFactory {
    /**
     * A calendar in the zone that local times are read in (see [TimeUtils.getTimeZone])
     */
    @JvmStatic
    fun create(): Calendar = Calendar.getInstance(TimeUtils.getTimeZone())

    @JvmStatic
    fun createCalendar(): Calendar = create()
}
