/*
 * Builds localized labels for day length, sunrise and sunset from the day part's sunRiseSetTime,
 * and each function throws if that value is null. Missing times are shown as the localized word
 * for absent, in lower case.
 */
package yo.lib.mp.model.location.moment

import i18n.DateFormatter
import util.StringFormatter
import time.TimeUtils
import i18n.Localizer

object MomentModelUtil {
    @JvmStatic
    fun formatDayLength(momentModel: MomentModel): String {
        val result = Localizer.localize("Day Length")
        val sunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val sunrise = sunRiseSetTime.sunrise
        val sunset = sunRiseSetTime.sunset
        return if (TimeUtils.isAbsent(sunrise)
            || TimeUtils.isAbsent(sunset)
        ) {
            result + " " + Localizer.localize("Absent").lowercase()
        } else {
            val min0 =
                (TimeUtils.hours(sunrise) * 60).toFloat() + TimeUtils.minutes(
                    sunrise
                ).toFloat()
            val min1 =
                (TimeUtils.hours(sunset) * 60).toFloat() + TimeUtils.minutes(
                    sunset
                ).toFloat()
            // Only hours and minutes count. Sunrise 6:30 (390) and sunset 18:45 (1125) give
            // (1440+1125-390+1440)%1440 = 735, which is 12.25 hours. Sunrise 22:00 (1320) and
            // sunset 2:00 (120) wrap around to give 240, which is 4 hours. Equal times give 0.
            val minsInDay = (1440 + min1 - min0 + 1440) % 1440
            result + " " + StringFormatter.formatHours(minsInDay / 60)
        }
    }

    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        val day = momentModel.day
        val sunRiseSetTime = checkNotNull(day.sunRiseSetTime)
        val sunrise = sunRiseSetTime.sunrise
        var time: String
        // A sunrise of exactly 0 is shown as absent instead of being formatted. The day length
        // check above uses TimeUtils.isAbsent instead.
        time = if (sunrise != 0L) {
            DateFormatter.formatTime(Localizer.getLocale(), sunrise, false, true, false)
        } else {
            Localizer.localize("Absent").lowercase()
        }
        return Localizer.localize("Sunrise") + " " + time
    }

    @JvmStatic
    fun formatSunset(momentModel: MomentModel): String {
        val day = momentModel.day
        val sunRiseSetTime = checkNotNull(day.sunRiseSetTime)
        val sunset = sunRiseSetTime.sunset
        var time: String
        time = if (sunset != 0L) {
            DateFormatter.formatTime(Localizer.getLocale(), sunset, false, true, false)
        } else {
            Localizer.localize("Absent").lowercase()
        }
        return Localizer.localize("Sunset") + " " + time
    }
}
