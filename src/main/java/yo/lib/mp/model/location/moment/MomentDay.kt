package yo.lib.mp.model.location.moment

import app.time.GuideTimer
import astro.SunMoonStateComputer
import earth.EarthPosition
import rs.lib.mp.event.Signal
import time.TimeUtils

/**
 * The local day of the model's moment at its location: sunrise and sunset, season and notable
 * dates. [onChange] tells of another day, place or season.
 */
class MomentDay(private val momentModel: MomentModel) {
    val onChange = Signal()

    var isEnabled = false

    /**
     * Start of the local day, 0 until the location has its info.
     */
    var date = 0L
        private set

    var sunRiseSetTime = SunRiseSetTime(0L, 0L)
        private set

    /**
     * Season shown instead of the location's one, for scenarios and debugging.
     */
    var debugSeasonId: String? = null
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }

    private var seasonId = "summer"

    private var earthPosition: EarthPosition? = null

    private var timeZone = 0f

    private val computer = SunMoonStateComputer()

    /**
     * Ticks at the next local midnight, so that a live moment's day moves on with the clock and a
     * picked day's listeners hear of the new date.
     */
    private val midnightTimer = GuideTimer(TimeUtils.DAY_MS, 1)

    init {
        midnightTimer.onTick.add {
            momentModel.location.threadController.post {
                if (isEnabled && momentModel.moment.isLive()) momentModel.requestDelta() else if (isEnabled) onChange.dispatch(null)
            }
            scheduleMidnight()
        }
    }

    @JvmName("changeDebugSeasonId")
    fun setDebugSeasonId(value: String?) {
        debugSeasonId = value
    }

    fun getSeasonId(): String = debugSeasonId ?: seasonId

    fun isNotableDate(dateId: Int): Boolean {
        val info = momentModel.location.info ?: return false
        return info.isNotableDate(momentModel.moment.localTime, dateId)
    }

    fun isMoonGrowing(): Boolean = momentModel.astro.sunMoonState.isMoonGrowing

    fun apply() {
        if (!isEnabled) return
        val location = momentModel.location
        val info = location.info ?: return
        val moment = momentModel.moment
        val day = moment.getLocalDayStartMs()
        val position = info.earthPosition
        // The season chosen for the place, else the one its climate's map gives the day.
        val season = location.getSeasonId() ?: info.getSeasonMap().findSeason(TimeUtils.getMonth(day) + 1, TimeUtils.getDayOfMonth(day))
            ?: seasonOfMonth(TimeUtils.getMonth(day), position.latitude)
        if (day == date && position == earthPosition && moment.timeZone == timeZone && season == seasonId) return
        date = day
        earthPosition = position
        timeZone = moment.timeZone
        sunRiseSetTime = findSunRiseSet(day, moment.timeZone, position)
        seasonId = season
        scheduleMidnight()
        momentModel.requestDelta().day = true
        onChange.dispatch(null)
    }

    fun dispose() {
        midnightTimer.dispose()
        onChange.removeAll()
    }

    private fun scheduleMidnight() {
        val now = TimeUtils.now(timeZone)
        midnightTimer.stop()
        midnightTimer.setDelay(TimeUtils.startOfDay(now) + TimeUtils.DAY_MS - now)
        midnightTimer.start()
    }

    /**
     * The first upward and downward crossings of the horizon in the local day, found in 10 minute
     * steps and narrowed to a second.
     */
    private fun findSunRiseSet(localDay: Long, timeZone: Float, position: EarthPosition): SunRiseSetTime {
        val start = TimeUtils.localToGmt(localDay, timeZone)
        var sunrise = 0L
        var sunset = 0L
        var t = start
        var above = isSunUp(t, position)
        while (t < start + TimeUtils.DAY_MS && (sunrise == 0L || sunset == 0L)) {
            val next = t + STEP_MS
            val nextAbove = isSunUp(next, position)
            if (nextAbove != above) {
                val crossing = TimeUtils.toLocalTime(findCrossing(t, next, above, position), timeZone)
                if (nextAbove && sunrise == 0L) sunrise = crossing
                if (!nextAbove && sunset == 0L) sunset = crossing
            }
            t = next
            above = nextAbove
        }
        return SunRiseSetTime(sunrise, sunset)
    }

    private fun findCrossing(from: Long, to: Long, fromAbove: Boolean, position: EarthPosition): Long {
        var a = from
        var b = to
        while (b - a > 1000L) {
            val middle = (a + b) / 2
            if (isSunUp(middle, position) == fromAbove) a = middle else b = middle
        }
        return b
    }

    private fun isSunUp(gmt: Long, position: EarthPosition): Boolean {
        computer.setTimeGmt(gmt)
        return computer.computeSunState(position).elevation > HORIZON_ELEVATION
    }

    private fun seasonOfMonth(month: Int, latitude: Double): String {
        // Months count from 0; the southern half of the Earth has its seasons half a year apart.
        val shifted = if (latitude < 0) (month + 6) % 12 else month
        return when (shifted) {
            11, 0, 1 -> "winter"
            2, 3, 4 -> "spring"
            5, 6, 7 -> "summer"
            else -> "autumn"
        }
    }

    /**
     * Whether the day falls on the location's weekend; false until the location has its info.
     */
    fun isWeekend(): Boolean = momentModel.location.info?.isWeekend(momentModel.moment.localTime) ?: false

    private companion object {
        const val STEP_MS = 10 * TimeUtils.MINUTE_MS

        /**
         * The sun's upper edge touches the horizon, refraction included.
         */
        const val HORIZON_ELEVATION = -0.833
    }
}
