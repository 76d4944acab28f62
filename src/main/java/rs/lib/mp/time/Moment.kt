package rs.lib.mp.time

import i18n.DateFormatter
import i18n.Localizer
import rs.lib.mp.event.MotionSignal
import time.TimeUtils

/**
 * A moment of a place: live (following the clock) or a chosen local time, in the place's time
 * zone (hours from GMT). Changes are collected and announced by [apply].
 */
class Moment {
    val onChange = MotionSignal<Moment>()

    private var isInvalid = false

    private var live = true

    private var fixedLocalTime = 0L

    var timeZone: Float = 0f
        set(value) {
            if (field == value) return
            if (!live && !localLock) fixedLocalTime = TimeUtils.toLocalTime(TimeUtils.localToGmt(fixedLocalTime, field), value)
            field = value
            invalidate()
        }

    /**
     * When set, the time zone follows the device's on [update].
     */
    var isDeviceTimeZone = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * While locked, a chosen moment keeps its local time when the time zone changes; unlocked, it
     * keeps its instant.
     */
    var localLock = false

    constructor()

    /**
     * A fixed moment: [gmt] seen in a place [timeZone] hours from GMT.
     */
    constructor(gmt: Long, timeZone: Float) {
        this.timeZone = timeZone
        localTime = TimeUtils.toLocalTime(gmt, timeZone)
    }

    fun isLive(): Boolean = live

    fun isRealTime(): Boolean = live

    /**
     * Local time, milliseconds; setting it leaves the live state.
     */
    var localTime: Long
        get() = if (live) TimeUtils.toLocalTime(TimeUtils.now(), timeZone) else fixedLocalTime
        set(value) {
            if (!live && fixedLocalTime == value) return
            live = false
            fixedLocalTime = value
            invalidate()
        }

    var gmt: Long
        get() = TimeUtils.localToGmt(localTime, timeZone)
        set(value) {
            localTime = TimeUtils.toLocalTime(value, timeZone)
        }

    fun getLocalTimeMs(): Long = localTime

    fun setLocalTimeMs(value: Long) {
        localTime = value
    }

    fun getLocalDayStartMs(): Long = TimeUtils.startOfDay(localTime)

    /**
     * The day (its start in local time) shown; the time of day is kept. Today's day returns to
     * live.
     */
    var localDay: Long
        get() = getLocalDayStartMs()
        set(value) {
            val dayStart = TimeUtils.startOfDay(value)
            val now = TimeUtils.toLocalTime(TimeUtils.now(), timeZone)
            if (dayStart == TimeUtils.startOfDay(now)) {
                setToNow()
                return
            }
            localTime = dayStart + (localTime - getLocalDayStartMs())
        }

    fun isToday(): Boolean = getLocalDayStartMs() == TimeUtils.startOfDay(TimeUtils.toLocalTime(TimeUtils.now(), timeZone))

    fun isTomorrow(): Boolean = getLocalDayStartMs() == TimeUtils.startOfDay(TimeUtils.toLocalTime(TimeUtils.now(), timeZone)) + TimeUtils.DAY_MS

    /**
     * The local time of the moment.
     */
    fun getTime(): Long = localTime

    /**
     * Whether the moment has a time of day, not only a date (a date alone sits at midnight).
     */
    fun hasTime(): Boolean = localTime != getLocalDayStartMs()

    fun isPast(): Boolean = gmt < TimeUtils.now()

    fun isCurrentDay(): Boolean = isToday()

    /**
     * The time of day in the app's time format, "2:30 pm" or "14:30".
     */
    fun formatShort(): String = DateFormatter.formatTime(Localizer.getLocale(), localTime, false, true, false)

    /**
     * The date and the time of day, "Dec 13, 2:30 pm".
     */
    fun formatLong(): String = DateFormatter.getMonthNames()[TimeUtils.getMonth(localTime)] + " " + TimeUtils.getDayOfMonth(localTime) + ", " + formatShort()

    fun setToNow() {
        if (live) return
        live = true
        invalidate()
    }

    /**
     * Takes the device's time zone when [isDeviceTimeZone] is set.
     */
    fun update() {
        if (isDeviceTimeZone) timeZone = TimeUtils.deviceTimeZone()
    }

    fun invalidate() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(this)
    }

    /**
     * Takes the state of [moment] and announces the change.
     */
    fun assign(moment: Moment) {
        timeZone = moment.timeZone
        isDeviceTimeZone = moment.isDeviceTimeZone
        localLock = moment.localLock
        if (moment.live) setToNow() else localTime = moment.fixedLocalTime
        apply()
    }

    override fun toString(): String {
        return "live=$live, localTime=${TimeUtils.formatDateTime(localTime)}, timeZone=$timeZone, isDeviceTimeZone=$isDeviceTimeZone"
    }

    fun resetToNow() {
        setToNow()
    }
}
