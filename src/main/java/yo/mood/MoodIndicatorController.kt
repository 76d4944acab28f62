/*
 * Holds a mood intensity between 0 and 1. updateIntensity reseeds it from weather and season,
 * increaseIntensity and decreaseIntensity nudge it, and every update call eases it back toward
 * 0.51. Levels, stage choices and the sun fade all read from that one value, while the other
 * predicates read weather, local time and sun elevation directly from the view context. Two
 * once-only gates keep state: a latch field for the warm morning event, and a GMT timestamp stored
 * in the landscape custom JSON for the daily stretch. update also repaints a debug bar whose
 * colour and width follow the villager script's own mood rather than intensity.
 */
package yo.mood

import random.RandomFactory
import random.RandomGenerator
import grandpa.VillageHorseBehavior
import time.TimeUtils
import kotlinx.serialization.json.JsonObject
import app.landscape2.HouseLandscape
import landscape.actor.SpineLandscapeActor
import landscape3.LandscapeView
import math.MathUtils
import geom.Vector3
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.Rectangle
import core.DebugFlags
import core.Platform
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow

/**
 * Keeps a mood intensity derived from weather, time and season, answers the grandpa
 * villager's behaviour questions from it, and drives the debug mood indicator.
 */
class MoodIndicatorController(private val view: LandscapeView) {

    companion object {}

    /**
     * Chosen by pickHeadwear from temperature alone.
     */
    enum class Headwear {
        NAKED,
        HEADBAND,
        WINTER_HAT,
    }

    /**
     * Seeded from the platform seed and created on first use, which happens during construction
     * because the initializer of intensity draws from it.
     */
    private val random: RandomGenerator by lazy { createRandom() }

    private fun createRandom(): RandomGenerator {
        return RandomFactory.create(Platform.randomSeed())
    }

    /**
     * The cast throws ClassCastException on first use if the view holds any other landscape type.
     */
    private val landscape: HouseLandscape by lazy {
        view.landscape as HouseLandscape
    }

    private val skyHost: SpineLandscapeActor by lazy { landscape.life.actor }

    /**
     * Starts at a uniform random value in 0..1 until the first updateIntensity call replaces it.
     */
    private var intensity: Float = random.nextFloat()
    private var tickCount: Int = 0
    /**
     * Latch for shouldTriggerRainEvent: it is true after the event fires, and it is cleared at
     * night or whenever the event's conditions fail.
     */
    private var rainActive: Boolean = false

    /**
     * Fails with a NullPointerException on first access if the sky actor has no descendant named
     * mood_indicator.
     */
    private val moodIndicator: Rectangle by lazy {
        (skyHost.getChildByNameOrNullRecursive("mood_indicator") as Rectangle?)!!
    }

    fun updateIntensity() {
        val weatherSnapshot = view.context.weather
        val sky = weatherSnapshot.sky
        val precipitation = sky.precipitation
        val visibilityMeters = weatherSnapshot.visibility.value

        val precipitationDensity = if (precipitation.isPrecipitation()) precipitation.density else 0f
        val cloudDescription = weatherSnapshot.sky.clouds.value

        // Snow never takes this branch, and rain at or below 0.1 density falls through to the
        // later branches.
        if (precipitation.isPrecipitation() && !precipitation.isSnow() && precipitationDensity > 0.1f) {
            // Noticeable rain keeps the intensity low; heavier rain lowers it further.
            intensity = if (precipitationDensity < 0.5f) {
                0.3f * random.nextFloat() + 0.1f
            } else {
                0.1f * random.nextFloat()
            }
        } else if (!precipitation.isSnow() && sky.isOvercast() || (!(visibilityMeters > 2000) || !(weatherSnapshot.temperature.value <= 38) || !(weatherSnapshot.wind.speed.value <= 12))) {
            if (visibilityMeters <= 2000) {
                intensity = visibilityMeters / 2000 * 0.2f + 0.3f
            }
        } else {
            // Clear or fair weather with no real precipitation gives 0.9 to 1.0; any other
            // remaining weather gives 0.5 to 1.0.
            intensity = if (precipitationDensity <= 0.1f && (cloudDescription == "clear" || cloudDescription == "fair")) {
                0.1f * random.nextFloat() + 0.9f
            } else {
                0.5f * random.nextFloat() + 0.5f
            }
        }

        val seasonId = view.context.model.day.getSeasonId()
        // Autumn trims the result by up to 10 percent, so 0.8 becomes a value between 0.72 and
        // 0.8.
        if (seasonId == "autumn") {
            intensity *= 1f - 0.1f * random.nextFloat()
        }
    }

    fun decreaseIntensity(delta: Float) {
        // Negative deltas are ignored, and the result is floored at 0.
        intensity -= max(delta, 0f)
        if (intensity < 0) {
            intensity = 0f
        }
    }

    fun increaseIntensity(delta: Float) {
        // Negative deltas are ignored, and the result is capped at 1.
        intensity += max(delta, 0f)
        if (intensity > 1) {
            intensity = 1f
        }
    }

    /** Relaxes [intensity] toward 0.51 over [delta] and refreshes the mood indicator. */
    fun update(delta: Float) {
        // Exponential decay: with delta 100 the factor is exp(-1.2), about 0.30. An intensity of
        // 1.0 therefore becomes about 0.66, and 0.2 becomes about 0.42.
        intensity = (intensity - 0.51f) * exp(-delta * 0.012f) + 0.51f
        updateMoodIndicator()
    }

    /**
     * Grows as [intensity] rises above 0.5 and as it falls below 0.1.
     */
    fun getIntensityScale(): Float {
        return MathUtils.inverseLerp(intensity, 0.5f, 1.0f) +
            MathUtils.inverseLerp(intensity, 0.1f, 0.0f)
    }

    /** The current discrete level (0..3), quantized from [intensity]. */
    fun getLevel(): Int {
        return when {
            intensity < 0.1f -> 0
            intensity < 0.5f -> 1
            intensity < 0.9f -> 2
            else -> 3
        }
    }

    fun getIntensity(): Float {
        return intensity
    }

    /**
     * Rises as intensity falls from 0.5 toward 0, using the same argument order as the second term
     * of getIntensityScale.
     */
    fun getSunFade(): Float {
        return MathUtils.inverseLerp(intensity, 0.5f, 0f)
    }

    /**
     * Above 10 degrees gives NAKED, above 0 up to 10 gives HEADBAND, and 0 or below gives
     * WINTER_HAT; for example, 5 yields HEADBAND.
     */
    fun pickHeadwear(): Headwear {
        val temperature = view.context.weather.temperature.value
        return when {
            temperature > 10f -> Headwear.NAKED
            temperature > 0f -> Headwear.HEADBAND
            else -> Headwear.WINTER_HAT
        }
    }

    fun isHot(): Boolean {
        return view.context.weather.temperature.value > 27f
    }

    /**
     * Needs the low-sun evening window, no precipitation, a clear, fair or partly cloudy sky, and
     * a temperature between 16 and 38 inclusive.
     */
    fun isSunsetBathingWeather(): Boolean {
        val weather = view.context.weather
        val precipitationItem = view.context.weather.sky.precipitation
        val cloudDescription = weather.sky.clouds.value
        val isSky = cloudDescription in listOf("clear", "fair", "partlyCloudy")
        val temperatureValue = weather.temperature.value
        val isTemperature = temperatureValue in 16f..38f
        return isSunsetWatchingTime() && !precipitationItem.isPrecipitation() && isSky && isTemperature
    }

    /**
     * True before 7 and from 22 on, local time.
     */
    fun isNightHour(): Boolean {
        val hour = TimeUtils.getHours(view.context.moment.localTime)
        return hour < 7 || hour >= 22
    }

    fun isMaxLevel(): Boolean {
        return getLevel() == 3
    }

    /**
     * Parity of the counter that only nextStage advances, so callers see the value after its
     * increment.
     */
    private fun isEvenTick(): Boolean {
        return tickCount % 2 == 0
    }

    /**
     * True once per stretch of warm, dry morning (before 10 o'clock) outside the night;
     * any other state re-arms it.
     */
    fun shouldTriggerRainEvent(): Boolean {
        if (view.context.model.isNight()) {
            rainActive = false
            return false
        }
        val precipitationItem = view.context.weather.sky.precipitation
        val timePoint = view.context.moment
        // An unknown time zone or undefined local time returns false without touching the latch,
        // so a fired event stays fired until a real check fails.
        if (timePoint.timeZone.isNaN()) return false
        val localTime = timePoint.localTime
        if (TimeUtils.isUndefined(localTime)) return false
        val tooLate = TimeUtils.getHours(localTime) > 9
        val tooCold = !(view.context.weather.temperature.value > 16f)
        val rainyTown = view.context.weather.sky.precipitation.isRain
        val clearSky = !precipitationItem.isPrecipitation()
        // Any failing condition re-arms the latch, so the event can fire again on the next
        // qualifying morning.
        if (tooLate || tooCold || rainyTown || !clearSky) {
            rainActive = false
            return false
        }
        // Only the first qualifying call after a re-arm returns true.
        if (rainActive) return false
        rainActive = true
        return true
    }

    /**
     * Allows the grandpa stretch at most once per day, outside the night and no later
     * than the 10 o'clock hour.
     */
    fun tryGrandpaStretch(): Boolean {
        if (view.context.model.isNight()) return false
        val timePoint = view.context.moment
        // Unlike in shouldTriggerRainEvent, an unknown time zone or undefined local time here
        // throws IllegalStateException.
        check(!timePoint.timeZone.isNaN())
        val localTime = timePoint.localTime
        check(!TimeUtils.isUndefined(localTime))
        // Hours 0 through 10 pass, so 10:59 is still allowed and 11:00 is not.
        val tooEarly = TimeUtils.getHours(localTime) <= 10
        if (!tooEarly) return false
        val gmt = view.context.moment.gmt
        // A missing key reads as 0, giving the day number of timestamp 0, so the first stretch is
        // allowed unless today is that day.
        val lastStretchDay = TimeUtils.getDayNumber(readCustomLong("grandpa_stretch_timestamp"))
        if (TimeUtils.getDayNumber(gmt) == lastStretchDay) return false
        // Stores the GMT moment, and the check above also compares GMT day numbers.
        writeCustomLong("grandpa_stretch_timestamp", gmt)
        return true
    }

    /* ── Values persisted in the landscape custom JSON ─────────── */

    private fun readCustomLong(key: String): Long {
        // Falls back to 0 when the key is absent.
        return JsonHelper.getLong(landscape.requiredInfo.customJson, key, 0)
    }

    private fun writeCustomLong(key: String, value: Long) {
        val data = landscape.requiredInfo
        // Converts the custom JSON to a map, replaces the one key, assigns a new JsonObject back,
        // and only then calls apply on the info.
        val map = JsonHelper.toMap(data.customJson)
        JsonHelper.putLong(map, key, value)
        data.customJson = JsonObject(map)
        data.apply()
    }

    private fun updateMoodIndicator() {
        val landscapeInfo = landscape.landscapeInfoOrNull
        // Throws when landscape info is missing, even when debugging is off, because this check
        // runs before the debug flag is read.
        checkNotNull(landscapeInfo)
        val customJson = landscapeInfo.customJson

        if (!DebugFlags.debug) return

        // Without a VillageHorseBehavior script, the indicator is left as it is.
        val script = skyHost.script as? VillageHorseBehavior ?: return

        val showMoodIndicator = JsonHelper.getBoolean(customJson, "showMoodIndicator", false)
        // The bar's parent is hidden while the script is scripted or while the showMoodIndicator
        // flag is off.
        val visible = showMoodIndicator && !script.isScripted
        moodIndicator.requireParent().setVisible(visible)
        if (!visible) return

        // t is the mood in 0..1; the bar goes from red at low mood to green at high mood.
        val t: Float
        val mood = script.getMood()
        t = mood.value
        // For values below 1, exponent 0.5 above the middle raises both channels, and 1.2 at or
        // below it lowers them. For t 0.75, red is 0.25^0.5 = 0.5 and green is 0.75^0.5 ≈ 0.87,
        // before normalize scales the vector.
        val correction = if (t > 0.5) 0.5f else 1.2f

        val r = 1 - t
        val g = t;
        val color = Vector3(
            r.toDouble().pow(correction.toDouble()).toFloat(),
            g.toDouble().pow(correction.toDouble()).toFloat(),
            0f
        )
        color.normalize(1f)
        moodIndicator.setColor(color.toRgb())
        // Width is 100 times the mood, so t 0.75 gives 75.
        moodIndicator.width = 100f * t
        // A mirrored sky actor right-aligns the bar within the same 100-wide span, so a width of
        // 75 puts x at 25.
        if (skyHost.scaleX < 0) {
            moodIndicator.setX(100f - moodIndicator.width)
        } else {
            moodIndicator.setX(0f)
        }

        moodIndicator.frameUpdate(0)
    }

    /**
     * Advances the tick counter before reading parity, so the alternating cases flip on every
     * call.
     */
    fun nextStage(): Int {
        tickCount++
        return when (getLevel()) {
            0 -> 0
            // Below 0.25, level 1 always gives stage 2; from 0.25 up, it gives 2 on even ticks and
            // 0 on odd ones.
            1 -> if (intensity < 0.25f || isEvenTick()) 2 else 0
            // Level 2 alternates between 1 and 0 with the tick parity.
            2 -> if (isEvenTick()) 1 else 0
            3 -> 1
            else -> 0
        }
    }

    /** The mood, 0 (gloomy) to 1 (merry). */
    val value: Float
        get() = intensity

    /** True in the sleeping hours, when the characters keep to the house. */
    val isActive: Boolean
        get() = isNightHour()

    /** An evening with the sun low over the horizon (0 to 10 degrees). */
    private fun isSunsetWatchingTime(): Boolean {
        val elevation = view.context.astro.sunMoonState.sun.elevation
        // Counts only from noon on, so a low morning sun does not qualify; both elevation bounds
        // are inclusive.
        return TimeUtils.getHours(view.context.moment.localTime) >= 12 && elevation in 0.0..10.0
    }
}
