package time

import rs.lib.mp.event.MotionSignal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Time in milliseconds. A GMT time counts from the epoch; a local time is a GMT time shifted by
 * the time zone (hours, fractional), so its calendar fields read in UTC are the local ones.
 * 0 stands for an unset time.
 */
object TimeUtils {
    const val DAY_MS = 86_400_000L
    const val HOUR_MS = 3_600_000L
    const val MINUTE_MS = 60_000L

    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

    /**
     * Fixed "now" for scenarios and debugging, 0 when the real clock runs
     */
    private var fixedTime = 0L

    private var gmtCorrectionMinutes = 0

    /**
     * The current time, cut to [Clock.getPrecision] for values that are shared by many readers
     */
    class Clock {
        fun getPrecision(): Long = MINUTE_MS
    }

    @JvmField
    val clock = Clock()

    /**
     * Dispatched when the current time jumps: a fixed time is set or the GMT correction changes
     */
    @JvmField
    val onChange = MotionSignal<Unit>()

    @JvmField
    val onTimeChange = onChange

    @JvmField
    val onDebugTimeChange = onChange

    @JvmStatic
    fun now(): Long {
        if (fixedTime != 0L) return fixedTime
        return System.currentTimeMillis() + gmtCorrectionMinutes * MINUTE_MS
    }

    /**
     * The local time now in [timeZone]
     */
    @JvmStatic
    fun now(timeZone: Float): Long = toLocalTime(now(), timeZone)

    @JvmStatic
    fun nowGmt(): Long = now()

    @JvmStatic
    fun gmtNow(): Long = now()

    @JvmStatic
    fun getCurrentGmt(): Long = now()

    @JvmStatic
    fun currentGmtMillis(): Long = now()

    @JvmStatic
    fun getCurrentGmtTime(): Long = now()

    @JvmStatic
    fun currentTime(): Long = now()

    @JvmStatic
    fun currentTimeMs(): Long = now()

    @JvmStatic
    fun getCurrentTime(): Long = now()

    @JvmStatic
    fun getCurrentTimeMs(): Long = now()

    @JvmStatic
    fun currentSlot(): Long = applyPrecision(now(), clock.getPrecision())

    @JvmStatic
    fun applyPrecision(time: Long, precision: Long): Long = Math.floorDiv(time, precision) * precision

    @JvmStatic
    fun setCurrentTime(currentTime: Long) {
        fixedTime = currentTime
        onChange.dispatch(Unit)
    }

    @JvmStatic
    fun getGmtCorrection(): Int = gmtCorrectionMinutes

    /**
     * Minutes added to the device clock, so that it agrees with the server's
     */
    @JvmStatic
    fun setGmtCorrection(minutes: Int) {
        if (gmtCorrectionMinutes == minutes) return
        gmtCorrectionMinutes = minutes
        onChange.dispatch(Unit)
    }

    /**
     * The device time zone offset in hours
     */
    @JvmStatic
    fun deviceTimeZone(): Float = TimeZone.getDefault().getOffset(now()) / HOUR_MS.toFloat()

    /**
     * The zone that local times are read in
     */
    @JvmStatic
    fun getTimeZone(): TimeZone = UTC

    @JvmStatic
    fun localTimeMs(): Long = toLocalTime(now(), deviceTimeZone())

    @JvmStatic
    fun getCurrentLocalTime(): Long = localTimeMs()

    @JvmStatic
    fun getLocalNow(timeZone: Float): Long = now(timeZone)

    @JvmStatic
    fun localNow(timeZone: Float): Long = now(timeZone)

    @JvmStatic
    fun getLocalTime(timeZone: Float): Long = now(timeZone)

    @JvmStatic
    fun getLocalTimeNow(timeZone: Float): Long = now(timeZone)

    @JvmStatic
    fun getTimeForTimeZone(timeZone: Float): Long = now(timeZone)

    @JvmStatic
    fun toLocalDate(timeZone: Float): Long = now(timeZone)

    /**
     * The start of today in [timeZone], as a local time
     */
    @JvmStatic
    fun todayDateGmt(timeZone: Float): Long = startOfDay(now(timeZone))

    @JvmStatic
    fun toLocalTime(gmt: Long, timeZone: Float): Long = gmt + (timeZone * HOUR_MS).toLong()

    @JvmStatic
    fun toLocalTimeMs(gmt: Long, timeZone: Float): Long = toLocalTime(gmt, timeZone)

    @JvmStatic
    fun gmtToLocal(gmt: Long, timeZone: Float): Long = toLocalTime(gmt, timeZone)

    @JvmStatic
    fun toLocal(gmt: Long, timeZone: Float): Long = toLocalTime(gmt, timeZone)

    @JvmStatic
    fun toGmt(local: Long, timeZone: Float): Long = localToGmt(local, timeZone)

    @JvmStatic
    fun localToGmt(local: Long, timeZone: Float): Long = local - (timeZone * HOUR_MS).toLong()

    @JvmStatic
    fun gmtFromLocal(local: Long, timeZone: Float): Long = localToGmt(local, timeZone)

    /**
     * The start of the local day of [gmt] in [timeZone], as a local time
     */
    @JvmStatic
    fun localDayStartGmt(gmt: Long, timeZone: Float): Long = startOfDay(toLocalTime(gmt, timeZone))

    @JvmStatic
    fun startOfDay(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    @JvmStatic
    fun getDayStart(time: Long): Long = startOfDay(time)

    @JvmStatic
    fun dayStartGmt(time: Long): Long = startOfDay(time)

    @JvmStatic
    fun floorToMinute(time: Long): Long = Math.floorDiv(time, MINUTE_MS) * MINUTE_MS

    /**
     * [time]'s day with the clock set to [hours] (fractional)
     */
    @JvmStatic
    fun withHours(time: Long, hours: Float): Long = startOfDay(time) + (hours * HOUR_MS).toLong()

    /**
     * Days since the epoch
     */
    @JvmStatic
    fun getDay(time: Long): Long = Math.floorDiv(time, DAY_MS)

    @JvmStatic
    fun getDayNumber(time: Long): Long = getDay(time)

    @JvmStatic
    fun toDayNumber(time: Long): Long = getDay(time)

    /**
     * Hours since the epoch
     */
    @JvmStatic
    fun hourIndex(time: Long): Long = Math.floorDiv(time, HOUR_MS)

    /**
     * Minutes since the epoch
     */
    @JvmStatic
    fun toMinutes(time: Long): Long = Math.floorDiv(time, MINUTE_MS)

    @JvmStatic
    fun hoursToMillis(hours: Float): Long = (hours * HOUR_MS).toLong()

    /**
     * Days from [b] to [a], counted on day starts
     */
    @JvmStatic
    fun daysBetween(a: Long, b: Long): Long = getDay(a) - getDay(b)

    @JvmStatic
    fun getDayDelta(a: Long, b: Long): Long = daysBetween(a, b)

    @JvmStatic
    fun hoursBetween(a: Long, b: Long): Float = (a - b) / HOUR_MS.toFloat()

    /**
     * Compares two times, by their days when [byDay] is set
     */
    @JvmStatic
    fun compare(a: Long, b: Long, byDay: Boolean): Int {
        if (byDay) return getDay(a).compareTo(getDay(b))
        return a.compareTo(b)
    }

    /**
     * Whether [gmt] falls on today's date on the device
     */
    @JvmStatic
    fun isToday(gmt: Long): Boolean {
        val zone = deviceTimeZone()
        return getDay(toLocalTime(gmt, zone)) == getDay(localTimeMs())
    }

    private fun field(time: Long, field: Int): Int {
        val c = Calendar.getInstance(UTC)
        c.timeInMillis = time
        return c.get(field)
    }

    @JvmStatic
    fun getYear(time: Long): Int = field(time, Calendar.YEAR)

    @JvmStatic
    fun yearOf(time: Long): Int = getYear(time)

    /**
     * The month, 0 for January
     */
    @JvmStatic
    fun getMonth(time: Long): Int = field(time, Calendar.MONTH)

    /**
     * The month, 1 for January
     */
    @JvmStatic
    fun monthOf(time: Long): Int = getMonth(time) + 1

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = field(time, Calendar.DAY_OF_MONTH)

    @JvmStatic
    fun dayOfMonth(time: Long): Int = getDayOfMonth(time)

    /**
     * 1 for Sunday to 7 for Saturday
     */
    @JvmStatic
    fun getDayOfWeek(time: Long): Int = field(time, Calendar.DAY_OF_WEEK)

    @JvmStatic
    fun dayOfWeek(time: Long): Int = getDayOfWeek(time)

    @JvmStatic
    fun weekDayNumber(time: Long): Int = getDayOfWeek(time)

    /**
     * 0 for Sunday to 6 for Saturday
     */
    @JvmStatic
    fun weekDayIndex(time: Long): Int = getDayOfWeek(time) - 1

    @JvmStatic
    fun getHours(time: Long): Int = field(time, Calendar.HOUR_OF_DAY)

    @JvmStatic
    fun getHour(time: Long): Int = getHours(time)

    @JvmStatic
    fun hours(time: Long): Int = getHours(time)

    @JvmStatic
    fun getMinutes(time: Long): Int = field(time, Calendar.MINUTE)

    @JvmStatic
    fun getMinute(time: Long): Int = getMinutes(time)

    @JvmStatic
    fun minutes(time: Long): Int = getMinutes(time)

    @JvmStatic
    fun getSeconds(time: Long): Int = field(time, Calendar.SECOND)

    @JvmStatic
    fun getSecond(time: Long): Int = getSeconds(time)

    /**
     * The time of day in hours, with the minutes as a fraction
     */
    @JvmStatic
    fun getHourOfDay(time: Long): Float = (time - startOfDay(time)) / HOUR_MS.toFloat()

    @JvmStatic
    fun hourOfDay(time: Long): Float = getHourOfDay(time)

    /**
     * [month] counts from 1 for January
     */
    @JvmStatic
    fun createDate(year: Int, month: Int, day: Int): Long = toMillis(year, month, day, 0, 0, 0)

    /**
     * [month] counts from 1 for January
     */
    @JvmStatic
    fun toMillis(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long {
        val c = Calendar.getInstance(UTC)
        c.clear()
        c.set(year, month - 1, day, hour, minute, second)
        return c.timeInMillis
    }

    @JvmStatic
    fun isNaN(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isNotSet(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isUndefined(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isAbsent(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isInvalid(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isInvalidGmt(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isValid(time: Long): Boolean = time != 0L

    private fun formatter(pattern: String): SimpleDateFormat {
        val f = SimpleDateFormat(pattern, Locale.US)
        f.timeZone = UTC
        return f
    }

    private const val ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"

    /**
     * "2024-05-01T13:45:00", an unset time gives ""
     */
    @JvmStatic
    fun format(time: Long): String = if (time == 0L) "" else formatter(ISO_PATTERN).format(Date(time))

    @JvmStatic
    fun formatGmt(time: Long): String = format(time)

    @JvmStatic
    fun formatGmtUtc(time: Long): String = format(time)

    @JvmStatic
    fun formatUtc(time: Long): String = format(time)

    @JvmStatic
    fun formatTimestamp(time: Long): String = format(time)

    @JvmStatic
    fun timeToString(time: Long): String = format(time)

    @JvmStatic
    fun toIsoString(time: Long): String = format(time)

    @JvmStatic
    fun formatDateTime(time: Long): String = format(time).replace('T', ' ')

    /**
     * "2024-05-01"
     */
    @JvmStatic
    fun formatDate(time: Long): String = formatter("yyyy-MM-dd").format(Date(time))

    /**
     * "13:45"
     */
    @JvmStatic
    fun formatTime(time: Long): String = formatter("HH:mm").format(Date(time))

    @JvmStatic
    fun formatDayOfMonth(time: Long): String = getDayOfMonth(time).toString()

    /**
     * Puts the short name of [month] (0 for January) after [text]: "3 \u2014 5 May"
     */
    @JvmStatic
    fun formatWithMonth(month: Int, text: String): String {
        val c = Calendar.getInstance(UTC)
        c.clear()
        c.set(Calendar.MONTH, month)
        return text + " " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
    }

    /**
     * "1h 5m 3s"; a negative duration keeps its sign
     */
    @JvmStatic
    fun formatDuration(ms: Long): String {
        val sign = if (ms < 0) "-" else ""
        val s = abs(ms) / 1000
        return sign + (s / 3600) + "h " + (s / 60 % 60) + "m " + (s % 60) + "s"
    }

    /**
     * Reads "2024-05-01T13:45:00", with or without seconds, fraction and a trailing "Z", a bare
     * date, or a bare time of day ("15:00", the time since midnight); null, empty or unreadable
     * text gives 0.
     */
    @JvmStatic
    fun parse(text: String?): Long {
        if (text.isNullOrEmpty()) return 0L
        var s = text.trim().removeSuffix("Z").replace(' ', 'T')
        val dot = s.indexOf('.')
        if (dot != -1) s = s.substring(0, dot)
        val pattern = when {
            s.length == 5 -> "HH:mm"
            s.length == 10 -> "yyyy-MM-dd"
            s.length == 16 -> "yyyy-MM-dd'T'HH:mm"
            else -> ISO_PATTERN
        }
        return try {
            formatter(pattern).parse(s)?.time ?: 0L
        } catch (e: ParseException) {
            0L
        }
    }

    @JvmStatic
    fun parseGmt(text: String?): Long = parse(text)

    @JvmStatic
    fun parseIsoString(text: String?): Long = parse(text)

    @JvmStatic
    fun parseServerTime(text: String?): Long = parse(text)

    @JvmStatic
    fun parseTimestamp(text: String?): Long = parse(text)

    @JvmStatic
    fun parseMillis(text: String?): Long = parse(text)

    @JvmStatic
    fun parseTime(text: String?): Long = parse(text)

    @JvmStatic
    fun parseDate(text: String?): Long = parse(text)

    @JvmStatic
    fun parseLocalDate(text: String?): Long = parse(text)

}
