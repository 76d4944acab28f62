/*
 * Presents one weather alert for display. It turns the alert's data into a severity color, onset
 * and end Moments in the location's time zone, expired and active status, and a localized
 * time-range label. Both Moments are created lazily on first use and reused after that, and a NaN
 * time gives a null Moment. The status checks and text formatters all build on those two Moments.
 */
package app.weather.settings

import time.TimeUtils

import rs.lib.mp.time.Moment
import rs.lib.mp.ui.ViewModel

import i18n.Localizer

import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.weather.alert.WeatherAlert

class WeatherAlertItem(private val alert: WeatherAlert) : ViewModel() {
    /**
     * Looked up once at construction and supplies the time zone for both Moments.
     */
    private val locationInfo = LocationInfoCache.get(alert.locationId)
    private val onsetMoment = lazy { createOnsetMoment() }
    private val endsMoment = lazy { createEndsMoment() }

    fun hasDetails(): Boolean {
        val alert = this.alert
        // Only a description or an instruction counts as details. A summary alone does not.
        return alert.description != null || alert.instruction != null
    }

    fun getAlert(): WeatherAlert = this.alert


    fun getDetailsText(): String? {
        val a = alert
        // Prefers the description and falls back to the summary. Returns null if both are missing.
        return a.description ?: a.summary
    }

    fun getEndsMoment(): Moment? = endsMoment.value

    override fun onDispose() {

    }

    fun getSeverityColor(): Int {
        val s = this.alert.severity
        // Any other severity, including null, gets the last color.
        return when {
            s == "extreme" -> 0xAF1900
            s == "severe" -> 0xC67711
            s == "moderate" -> 0x117EB1
            else -> 0x69B3C5
        }
    }

    fun getBackgroundColor(): Int = 0x6A9343

    private fun createOnsetMoment(): Moment? {
        return if (TimeUtils.isNaN(this.alert.onset)) null else Moment(this.alert.onset, locationInfo.timeZone)
    }

    fun getOnsetMoment(): Moment? = onsetMoment.value

    fun getTimeRangeText(): String {
        val start = getOnsetMoment()
        val end = getEndsMoment()

        // Order matters: expired is checked before live. Example: onset in the past and end in the
        // future gives "LIVE — " followed by the end time.
        return when {
            isExpired() -> Localizer.get("Weather expired")
            isActive() -> "${Localizer.get("LIVE")} \u2014 ${formatEndTime()}"
            (start != null) && (end != null) && start.hasTime() -> {
                val startTimeValue = start.getTime()
                val endTimeValue = end.getTime()
                // Same day gives the date, start time and end time. The same month gives a day
                // range with the month. Otherwise both dates are shown.
                if (TimeUtils.getDay(startTimeValue) == TimeUtils.getDay(endTimeValue)) {
                    "${TimeUtils.formatDate(startTimeValue)} ${TimeUtils.formatTime(startTimeValue)} \u2014 ${TimeUtils.formatTime(endTimeValue)}"
                } else {
                    val r = if (TimeUtils.getMonth(startTimeValue) == TimeUtils.getMonth(endTimeValue)) {
                        TimeUtils.formatWithMonth(TimeUtils.getMonth(startTimeValue),
                                  "${TimeUtils.formatDayOfMonth(startTimeValue)} \u2014 ${TimeUtils.formatDayOfMonth(endTimeValue)}")
                    } else {
                        "${TimeUtils.formatDate(startTimeValue)} \u2014 ${TimeUtils.formatDate(endTimeValue)}"
                    }
                    r
                }
            }
            else -> {
                "${formatStartTime()} \u2014 ${formatEndTime()}"
            }
        }
    }

    private fun formatEndTime(): String {
        val ends = getEndsMoment() ?: return "?"
        // && binds tighter than ||, so the short form is used when the end is today, or when both
        // end and onset are tomorrow. A missing end shows as "?".
        if (ends.isToday() || ends.isTomorrow() && (getOnsetMoment()?.isTomorrow() ?: false)) {
            return ends.formatShort()

        }
        return ends.formatLong()
    }

    private fun formatStartTime(): String {
        val onset = getOnsetMoment() ?: return "?"
        if (onset.isToday()) {
            val ends = getEndsMoment()
            // The short form is used only when the onset is today and the end also falls on the
            // current day.
            if (ends != null && ends.isCurrentDay()) {
                return onset.formatShort()
            }
        }
        return onset.formatLong()
    }

    private fun createEndsMoment(): Moment? {
        return if (TimeUtils.isNaN(this.alert.ends)) null else Moment(this.alert.ends, locationInfo.timeZone)
    }

    fun isExpired(): Boolean {
        // An alert without an end time never counts as expired.
        return getEndsMoment()?.isPast() ?: false
    }

    fun isActive(): Boolean {
        val start = getOnsetMoment()
        // Active means the onset is known and past and the alert has not expired. A missing onset
        // is never active.
        return (start != null) && start.isPast() && !isExpired()
    }
}
