package d6

import kotlin.math.PI
import kotlin.math.sin

/**
 * Arithmetic on RGB colours (0xRRGGBB) and on the pulses that animate them
 */
object ColorHelper {
    private fun channel(color: Int, shift: Int): Int = color shr shift and 0xFF

    private fun rgb(r: Int, g: Int, b: Int): Int = (r shl 16) or (g shl 8) or b

    /**
     * The colour made opaque, for Android views
     */
    @JvmStatic
    fun adjust(color: Int): Int = color or 0xFF000000.toInt()

    /**
     * From [a] (t = 0) to [b] (t = 1)
     */
    @JvmStatic
    fun mix(a: Int, b: Int, t: Float): Int {
        fun m(shift: Int) = Math.round(channel(a, shift) + (channel(b, shift) - channel(a, shift)) * t)
        return rgb(m(16), m(8), m(0))
    }

    /**
     * Channel by channel, as light of colour [a] falling on colour [b]
     */
    @JvmStatic
    fun multiply(a: Int, b: Int): Int {
        fun m(shift: Int) = channel(a, shift) * channel(b, shift) / 255
        return rgb(m(16), m(8), m(0))
    }

    /**
     * The colour darkened by [scale] (0..1)
     */
    @JvmStatic
    fun scaleIndex(color: Int, scale: Float): Int {
        fun m(shift: Int) = Math.round(channel(color, shift) * scale).coerceIn(0, 255)
        return rgb(m(16), m(8), m(0))
    }

    /**
     * The perceived brightness of [color], 0..1
     */
    @JvmStatic
    fun brightness(color: Int): Float {
        return (0.299f * channel(color, 16) + 0.587f * channel(color, 8) + 0.114f * channel(color, 0)) / 255f
    }

    /**
     * An altitude in degrees as the part of the way from the horizon to the zenith, 0..1
     */
    @JvmStatic
    fun toFraction(altitude: Float): Float = (altitude / 90f).coerceIn(0f, 1f)

    /**
     * Hex "e8f9ff" or "#e8f9ff"; text that does not parse gives [fallback]
     */
    @JvmStatic
    fun parseColor(hex: String, fallback: Int): Int = hex.removePrefix("#").toIntOrNull(16) ?: fallback

    /**
     * A pulse between 1 - [depth] and 1 with a period of [period] time units
     */
    @JvmStatic
    fun wave(time: Float, period: Float, depth: Float): Float {
        return 1f - depth * (0.5f + 0.5f * sin(2 * PI * time / period).toFloat())
    }

    @JvmStatic
    fun computeAlpha(time: Float, period: Float, depth: Float): Float = wave(time, period, depth)
}
