/*
 * Builds notification data for a sudden temperature change from an interval, a location name and a
 * time zone, given through the setters before build. Only the interval is required; the name
 * defaults to empty and the zone to 0. The interval's start time is shifted from GMT to local by
 * the zone before the date, the time and the time shown in the text are formatted.
 */
package app.valrefen

import i18n.DateFormatter
import i18n.Localizer
import time.TimeUtils
import units.TemperatureFormatter
import yo.app.R

/**
 * Builds the leap notification from a [ValueInterval] whose start is tomorrow's reading and whose
 * end is today's reading at the same hour.
 */
class LeapNotificationDataBuilder {
    private var interval: ValueInterval? = null
    private var locationName = ""
    private var timeZone = 0f

    fun setInterval(interval: ValueInterval) {
        this.interval = interval
    }

    fun setLocationName(name: String) {
        locationName = name
    }

    fun setTimeZone(timeZone: Float) {
        this.timeZone = timeZone
    }

    fun build(): LeapNotificationData {
        val interval = checkNotNull(interval) { "interval not set" }
        // Strictly greater, so equal readings count as cooling; a start of 12 and an end of 5
        // gives warming.
        val warming = interval.startValue > interval.endValue
        val title = Localizer.get(if (warming) "Sudden warming" else "Sudden cooling")
        val time = TimeUtils.formatTime(TimeUtils.gmtToLocal(interval.startTime, timeZone))
        val date = TimeUtils.formatDate(TimeUtils.gmtToLocal(interval.startTime, timeZone))
        val tomorrow = TemperatureFormatter.formatValue("temperature", interval.startValue, false)
        val today = TemperatureFormatter.formatValue("temperature", interval.endValue, false)
        val shownTime = DateFormatter.formatTime(Localizer.getLocale(), TimeUtils.gmtToLocal(interval.startTime, timeZone), false, true, false)
        val text = Localizer.format("{0}: tomorrow at {1} {2}, today {3}", locationName, shownTime, tomorrow, today)
        return LeapNotificationData(
            title,
            text,
            date,
            time,
            R.drawable.temperature_leap,
            R.drawable.temperature_leap,
            if (warming) WARMING_COLOR else COOLING_COLOR
        )
    }

    private companion object {
        /**
         * The 0xff alpha puts these literals outside Int range, so toInt keeps the low 32 bits and
         * gives a negative, opaque ARGB int.
         */
        const val WARMING_COLOR = 0xffe53935.toInt()
        const val COOLING_COLOR = 0xff1e88e5.toInt()
    }
}
