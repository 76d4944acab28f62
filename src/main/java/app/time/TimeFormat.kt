/*
 * Formats millisecond times as hour, minute and optional seconds text, using the pattern fields
 * and a separator that the companion parser fills from strings such as h:mm:ss. The hour is (time
 * / 3,600,000) mod 24, so only the position within a 24-hour day matters. An hour pattern of H or
 * HH gives 24-hour output; anything else gives 12-hour output, with am or pm added where a suffix
 * is requested. The forceMax and seconds59 flags swap real values for fixed ones.
 */
package app.time

import core.Log
import util.StringFormatter

class TimeFormat {
    var hourPattern = "HH"
    var minutePattern = "mm"
    var secondPattern = "ss"
    var separator = ":"

    fun amPmSuffix(time: Long) = amPmSuffix(time, false)

    /**
     * Returns "am" for hours before noon (or when forceMax is set) and "pm" after it in 12-hour format, else empty string ''.
     */
    fun amPmSuffix(time: Long, forceMax: Boolean): String {
        if (is24Hour()) return ""
        // Example: 46,800,000 ms gives hour 13 and pm, and 3,600,000 ms gives hour 1 and am;
        // forceMax turns any hour into am.
        val hour = (time / 3600000L % 24).toInt()
        var suffix = "pm"
        if (hour in 0 until 12 || hour == 24) {
            suffix = "am"
        }
        if (forceMax) {
            suffix = "am"
        }
        return suffix
    }

    /**
     * Formats time like H:mm:ss. Which elements appear depends on [hourPattern], [minutePattern] and [secondPattern].
     */
    fun formatTime(time: Long, forceMax: Boolean, addSuffix: Boolean): String {
        return formatTimeOptions(time, forceMax, addSuffix, false)
    }

    /**
     * Example with pattern h:mm:ss, time 47,109,000 ms, forceMax and addSuffix: hour 13 becomes 1,
     * minutes 785 % 60 = 5, seconds 47,109 % 60 = 9 (both formatted through
     * StringFormatter.twoDigits), then pm is appended.
     */
    fun formatTimeOptions(time: Long, forceMax: Boolean, addSuffix: Boolean, seconds59: Boolean): String {
        var result = formatHourOptions(time, seconds59) + separator
        // An unrecognised minute pattern yields an empty string, discarding the hour already
        // built.
        if (minutePattern != "m" && minutePattern != "mm") {
            return ""
        }
        result += formatMinutes(time, seconds59)
        if (forceMax && (secondPattern == "s" || secondPattern == "ss")) {
            result += separator
            var seconds = (time / 1000).toInt() % 60
            // seconds59 fixes seconds at 58 here and minutes at 58 in formatMinutes.
            // formatHourOptions fixes the hour at 23 in 24-hour form or 12 in 12-hour form.
            if (seconds59) {
                seconds = 58
            }
            var s = ""
            s += seconds
            // A when with the literal as its subject matches only if secondPattern equals ss;
            // other patterns give the plain number.
            result += when ("ss") {
                secondPattern -> StringFormatter.twoDigits(seconds)
                else -> s
            }
        }
        if (addSuffix) {
            // The suffix receives seconds59, not forceMax, so a seconds59 time always reads am.
            val suffix = amPmSuffix(time, seconds59)
            if (suffix != "") {
                result = "$result $suffix"
            }
        }
        return result
    }

    /**
     * Example at 15:00: pattern HH gives the hour plus :00, while a 12-hour pattern gives 3 pm
     * with no minutes.
     */
    fun formatHourMinuteAmPm(time: Long): String {
        var result = formatHourOptions(time, false)
        if (is24Hour()) {
            return "$result:00"
        }
        val amPmSuffix = amPmSuffix(time, false)
        if ("" != amPmSuffix) {
            result += " "
            result += amPmSuffix
        } else {
            result += ":00"
        }
        return result
    }

    fun is24Hour(): Boolean {
        return "H" == hourPattern || "HH" == hourPattern
    }

    fun formatHour(time: Long): String {
        return formatHourOptions(time, false)
    }

    fun formatHours(time: Long): String = formatHour(time)

    /**
     * A 24-hour format, which needs no am/pm and so less room
     */
    fun isCompact(): Boolean = is24Hour()

    /**
     * Example: in 12-hour form hour 0 becomes 12 and hour 13 becomes 1. Any hourPattern other than
     * H or HH is treated as 12-hour, and only exactly hh goes through twoDigits.
     */
    fun formatHourOptions(time: Long, force59: Boolean): String {
        var hour = (time / 3600000L).toInt() % 24
        var s = ""
        if (is24Hour()) {
            if (force59) {
                hour = 23
            }
            s += hour
            return "" + if ("HH" == hourPattern) StringFormatter.twoDigits(hour) else s
        }
        if (force59) {
            hour = 12
        }
        var h = (hour % 12).toInt()
        if (h == 0) {
            h = 12
        }
        s = ""
        s += h
        return "" + when ("hh") {
            hourPattern -> StringFormatter.twoDigits(h)
            else -> s
        }
    }

    private fun formatMinutes(time: Long, seconds59: Boolean): String {
        var hm = (time / 60000).toInt()
        hm %= 60
        if (seconds59) {
            hm = 58
        }
        var s = ""
        s += hm
        return "" + when ("mm") {
            minutePattern -> StringFormatter.twoDigits(hm)
            else -> s
        }
    }

    companion object TimeFormatParser {
        /**
         * The format that the app shows times in
         */
        @JvmStatic
        fun getDefault(): TimeFormat = CurrentTimeFormat.format

        @JvmStatic
        fun create(pattern: String): TimeFormat? = parse(pattern)

        /**
         * Reads an hour letter (h or H, once or twice) and then one separator character of any
         * kind. Next come one or two m letters, and optionally the same separator followed by one
         * or two s letters. Example: H.mm gives hourPattern H, separator ".", minutePattern mm,
         * and secondPattern keeps its default ss. Anything after the seconds letters is ignored.
         */
        private fun parseFast(pattern: String?): TimeFormat? {
            val f = TimeFormat()
            // A null pattern is logged and gives a format with the default fields HH, mm, ss and
            // ":", not null.
            if(pattern == null) {
                Log.error("TimeFormat.parseFast(), string missing")
                return f
            }
            var i = 0
            if (pattern.isEmpty()) {
                return null
            }
            var c = pattern[0]
            var pos = 1
            // The hour letter may be anywhere in the first six characters; any characters before
            // it are skipped.
            while (i < 5 && pos < pattern.length && c.lowercaseChar() != 'h') {
                c = pattern[pos]
                pos++
                i++
            }
            if (c.lowercaseChar() != 'h') {
                return null
            }
            var hourPattern = c.toString()

            c = pattern.getOrNull(pos++) ?: return null
            if (c.lowercaseChar() == 'h') {
                hourPattern += c.toString()
                c = pattern.getOrNull(pos++) ?: return null
            }
            f.hourPattern = hourPattern
            // Whatever character follows the hour letters becomes the separator, unchecked.
            f.separator = c.toString()

            // minute component
            c = pattern.getOrNull(pos++) ?: return null
            if (c.lowercaseChar() != 'm') {
                return null
            }
            var minutePattern = c.toString()

            if (pos < pattern.length && pattern[pos].lowercaseChar() == 'm') {
                minutePattern += pattern[pos++].toString()
            }
            f.minutePattern = minutePattern

            // seconds
            if (pos == pattern.length) {
                return f
            }
            c = pattern[pos++]
            // A different character after the minutes ends parsing successfully, and the default
            // seconds pattern is kept.
            if (c.toString() != f.separator) {
                return f
            }
            c = pattern.getOrNull(pos++) ?: return null
            if (c.lowercaseChar() != 's') {
                return null
            }
            var secondsPattern = c.toString()

            if (pos < pattern.length && pattern[pos].lowercaseChar() == 's') {
                secondsPattern += pattern[pos].toString()
            }
            f.secondPattern = secondsPattern

            return f
        }

        fun parse(pattern: String?): TimeFormat? {
            return parseFast(pattern)
        }
    }

}

/**
 * [TimeFormat.formatTimeOptions] with the real minutes and seconds
 */
fun TimeFormat.formatTimeOptions(time: Long, forceMax: Boolean, addSuffix: Boolean): String {
    return formatTimeOptions(time, forceMax, addSuffix, false)
}
