package skyrender

import animation.Tween
import astro.SunMoonStateComputer.SunState
import d6.ColorAlpha
import d6.ColorHelper
import geom.Vector2
import pc.SkyModelDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal

/**
 * Draws the sky behind a landscape view: the area it fills ([setSize]), the height of the mask
 * that hides the sky below the horizon and where the sky starts on screen, all in [unit]s of
 * screen pixels. Set values take effect on [apply].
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
        this.width = width
        this.height = height
        isApplied = false
    }

    fun getMaskHeight(): Float = maskHeight

    fun setMaskHeight(value: Float) {
        maskHeight = value
        isApplied = false
    }

    /**
     * The mask never reaches below the sky's own height
     */
    fun getLimitHeight(): Float = height

    fun setOffsetY(value: Float) {
        offsetY = value
        isApplied = false
    }

    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
        isApplied = false
    }

    fun apply() {
        isApplied = true
    }

    /**
     * Dispatched when the sun moves
     */
    val onChange = MotionSignal<Event>()

    private var sunElevation = 0.0
    private var sunAzimuth = 180.0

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
     * The sun's centre in sky units: east (azimuth 90) at the left edge, west (270) at the right,
     * on the horizon (the bottom of the sky) at elevation 0 and at the top from 60 degrees.
     */
    fun getSunPosition(out: Vector2): Vector2 {
        out.x = width * ((sunAzimuth - 90.0) / 180.0).coerceIn(0.0, 1.0).toFloat()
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
     * The moon stands across the sky from the sun.
     */
    fun getMoonPosition(out: Vector2): Vector2 {
        out.x = width * ((sunAzimuth + 90.0) % 360.0 / 180.0).coerceIn(0.0, 1.0).toFloat()
        out.y = height * (1.0 + (sunElevation / 60.0).coerceIn(-1.0, 0.0)).toFloat()
        return out
    }

    /**
     * The moon's disc in sky units, as large as the sun's
     */
    fun getMoonSize(): Float = getSunSize()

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
