package skyrender

import animation.Tween
import astro.SunMoonStateComputer
import astro.SunMoonStateComputer.SunMoonState
import astro.SunMoonStateComputer.SunState
import d6.ColorAlpha
import d6.ColorHelper
import geom.Vector2
import gradient.SkyColorStop
import landscapecontext.LandscapeContext
import pc.SkyModelDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal

/**
 * Draws the sky behind a landscape view: the area it fills ([setSize]), the height of the mask
 * that hides the sky below the horizon and where the sky starts on screen, all in [unit]s of
 * screen pixels. Set values take effect on [apply]. The sun, the moon and the sky's colours follow
 * the [model]'s moment ([setSunMoon]).
 */
class SkyRenderer {
    /**
     * Screen pixels per sky unit
     */
    var unit = 1f

    /**
     * Size of the sun and the moon relative to their drawn size
     */
    var scaleFactor = 1f

    var width = 0f
        private set
    var height = 0f
        private set
    private var maskHeight = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * The set values, as last applied
     */
    var isApplied = false
        private set

    fun setSize(width: Float, height: Float) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        isApplied = false
    }

    fun getMaskHeight(): Float = maskHeight

    fun setMaskHeight(value: Float) {
        if (maskHeight == value) return
        maskHeight = value
        isApplied = false
    }

    /**
     * The mask never reaches below the sky's own height
     */
    fun getLimitHeight(): Float = height

    fun setOffsetY(value: Float) {
        if (offsetY == value) return
        offsetY = value
        isApplied = false
    }

    fun setOffset(x: Float, y: Float) {
        if (offsetX == x && offsetY == y) return
        offsetX = x
        offsetY = y
        isApplied = false
    }

    /**
     * Takes the set values; a change of them is dispatched as a change of the sky's size.
     */
    fun apply() {
        if (isApplied) return
        isApplied = true
        onChange.dispatch(Event("change", SkyModelDelta().also { it.size = true; it.skyChanged = true }))
    }

    /**
     * Dispatched when the sun or the moon moves, the weather changes or the sky's size changes
     */
    val onChange = MotionSignal<Event>()

    val signal: MotionSignal<Event>
        get() = onChange

    /**
     * The landscape whose sky this is: its moment's weather and location; the sky's host sets it.
     */
    lateinit var model: LandscapeContext

    val locationModel: LandscapeContext
        get() = model

    private var sunElevation = 0.0
    private var sunAzimuth = 180.0
    private var moonElevation = -90.0
    private var moonAzimuth = 0.0
    private var southern = false
    private val sunComputer = SunMoonStateComputer()

    /**
     * Places the sun by its elevation and azimuth in degrees, as the moment's astronomy gives
     * them.
     */
    fun setSun(sun: SunState) {
        sunElevation = sun.elevation
        sunAzimuth = sun.azimuth
        onChange.dispatch(Event("change", SkyModelDelta().also { it.sunChanged = true }))
    }

    /**
     * Places the sun and the moon as the moment's astronomy gives them, for the [model]'s location,
     * and tells that the sky changed (its weather too).
     */
    fun setSunMoon(state: SunMoonState) {
        southern = (model.location.info?.earthPosition?.latitude ?: 0.0) < 0
        sunElevation = state.sun.elevation
        sunAzimuth = state.sun.azimuth
        moonElevation = state.moon.elevation
        moonAzimuth = state.moon.azimuth
        onChange.dispatch(Event("change", SkyModelDelta().also { it.sunChanged = true; it.skyChanged = true }))
    }

    /**
     * Across the sky from its left edge (0) to its right (1) by azimuth: the sky faces the
     * equator, so the east (azimuth 90) is on the left in the north and on the right in the south.
     */
    private fun sideOf(azimuth: Double): Float {
        val side = if (southern) ((azimuth + 180.0) % 360.0 - 90.0) / 180.0 else (azimuth - 90.0) / 180.0
        return side.coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * The sun's disc shows once its top clears the horizon.
     */
    fun isSunVisible(): Boolean = sunElevation > -1.0

    /**
     * The sun's disc in sky units
     */
    fun getSunSize(): Float = 66f * scaleFactor

    /**
     * The sun looks larger near the horizon: up to a quarter at elevation 0, none from 15 degrees.
     */
    fun getRadiusScale(): Float = 1f + 0.25f * (1f - (sunElevation / 15.0).coerceIn(0.0, 1.0).toFloat())

    /**
     * The sun's centre in sky units: east (azimuth 90) at the left edge, west (270) at the right
     * (the other way round in the south), on the horizon (the bottom of the sky) at elevation 0
     * and at the top from 60 degrees.
     */
    fun getSunPosition(out: Vector2): Vector2 {
        out.x = width * sideOf(sunAzimuth)
        out.y = height * (1.0 - (sunElevation / 60.0).coerceIn(0.0, 1.0)).toFloat()
        return out
    }

    fun getGlowPosition(out: Vector2): Vector2 = getSunPosition(out)

    /**
     * The sun's elevation in degrees, which sets the glow's strength and size
     */
    fun getGlowPhase(): Float = sunElevation.toFloat()

    fun getGlowStrength(): Float = getSunAlpha()

    /**
     * 0 below 1 degree under the horizon, 1 from 2 degrees above it.
     */
    fun getSunAlpha(): Float = ((sunElevation + 1.0) / 3.0).coerceIn(0.0, 1.0).toFloat()

    /**
     * The sun's colour (0xRRGGBB): red-orange on the horizon, pale yellow from 20 degrees.
     */
    fun getSunColor(): Int {
        val f = (sunElevation / 20.0).coerceIn(0.0, 1.0)
        val r = 0xff
        val g = (0x5a + (0xf4 - 0x5a) * f).toInt()
        val b = (0x28 + (0xd6 - 0x28) * f).toInt()
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * The sky's colour (0xRRGGBB) at [level], from 0 at the top of the sky to 255 at the horizon:
     * blue by day, a warm horizon under a dimming blue while the sun is within 10 degrees of the
     * horizon, and navy once it is 12 degrees below it.
     */
    fun getColor(level: Int): Int {
        val f = level / 255f
        val top: Int
        val bottom: Int
        if (sunElevation >= 0) {
            val day = (sunElevation / 10.0).coerceIn(0.0, 1.0).toFloat()
            top = ColorHelper.mix(0x44618E, 0x3A7BD5, day)
            bottom = ColorHelper.mix(0xF2A65A, 0xA8CFEF, day)
        } else {
            val dusk = (-sunElevation / 12.0).coerceIn(0.0, 1.0).toFloat()
            top = ColorHelper.mix(0x44618E, 0x0B1426, dusk)
            bottom = ColorHelper.mix(0xF2A65A, 0x1E2A44, dusk)
        }
        return ColorHelper.mix(top, bottom, f)
    }

    /**
     * Screen pixels per sky unit
     */
    fun getScale(): Float = unit

    /**
     * The moon's centre in sky units, placed as the sun is; below the horizon it goes under the
     * bottom of the sky, behind the landscape.
     */
    fun getMoonPosition(out: Vector2): Vector2 {
        out.x = width * sideOf(moonAzimuth)
        out.y = height * (1.0 - (moonElevation / 60.0).coerceAtMost(1.0)).toFloat()
        return out
    }

    /**
     * The moon's disc in sky units, as large as the sun's
     */
    fun getMoonSize(): Float = getSunSize()

    /**
     * The moon's colour (0xRRGGBB): warm near the horizon, pale from 20 degrees up.
     */
    fun getMoonColor(): Int = ColorHelper.mix(0xFFD7A8, 0xF4F1E6, (moonElevation / 20.0).coerceIn(0.0, 1.0).toFloat())

    /**
     * The moment the sky shows, GMT ms
     */
    fun getDayTime(): Long = model.moment.gmt

    /**
     * The sun's elevation in degrees at [dayTime] (GMT ms) over the [model]'s location; where the
     * location is not known yet, the sun's as last placed.
     */
    fun getSunAltitude(dayTime: Long): Float {
        val info = model.location.info ?: return sunElevation.toFloat()
        sunComputer.setTime(dayTime)
        return sunComputer.computeSunState(info.earthPosition).elevation.toFloat()
    }

    /**
     * The daylight that the moon is seen against, as a height in degrees: 0 while the sun is 12 or
     * more degrees below the horizon, rising 4.5 degrees for each degree the sun climbs, up to 54
     * (0.6 of 90) as the sun reaches the horizon, 90 from 8 degrees above it.
     */
    fun getMoonAltitude(sunAltitude: Float): Float = ((sunAltitude + 12f) * 4.5f).coerceIn(0f, 90f)

    /**
     * The sun is above the horizon.
     */
    fun isDaytime(): Boolean = sunElevation >= 0.0

    /**
     * How much of the sky the clouds cover, 0 to 1, by the weather's clouds
     */
    fun getCloudCover(): Float = when (model.weather.sky.clouds.value) {
        "fair" -> 0.15f
        "partlyCloudy" -> 0.35f
        "mostlyCloudy" -> 0.6f
        "overcast" -> 1f
        else -> 0f
    }

    /**
     * The sky's colour bands, from its top (level 0) through its middle to the horizon (255): the
     * sky's colour with the clouds' grey mixed in as much as they cover the sky.
     */
    val colorStops: List<SkyColorStop>
        get() {
            val cover = getCloudCover()
            val grey = model.getSkyContext().getColor()
            return listOf(0, 128, 255).map { SkyColorStop(ColorHelper.mix(getColor(it), grey, cover), it.toFloat(), 1f) }
        }

    /**
     * The sky's height down to the bottom of its mask, sky units; NaN until it is sized.
     */
    fun getSkyHeight(): Float = if (height > 0f) maxOf(maskHeight, height) else Float.NaN

    /**
     * Where the sky's colour bands end, sky units
     */
    fun getHorizonY(): Float = height

    /**
     * The mask lets the sky show below its horizon, in the horizon's colour.
     */
    fun isHorizonVisible(): Boolean = maskHeight > height

    /** How much of the sky shows, 0 to 1; the hud fades it out behind its messages. */
    var alpha = 1f
        private set

    val fadeTween: Tween = object : Tween() {
        override fun getValue(): Float = alpha

        override fun setValue(value: Float) {
            alpha = value
            isApplied = false
        }
    }

    /** The sky's colours by height, see [colorAt]. */
    fun getColorModel(): SkyRenderer = this

    /**
     * The sky's colour at [y] sky units from its top, and how strongly it tints what stands there:
     * from 0 at the top of the sky to 1 at the horizon.
     */
    fun colorAt(y: Float, out: ColorAlpha): ColorAlpha {
        val f = if (height > 0f) (y / height).coerceIn(0f, 1f) else 0f
        out.color = getColor((f * 255).toInt())
        out.alpha = f
        return out
    }

    companion object {
        /** The brightness of a sky tint of [alpha]: weak high in the sky, full at the horizon. */
        fun adjustAlpha(alpha: Float): Float = alpha * alpha
    }
}
