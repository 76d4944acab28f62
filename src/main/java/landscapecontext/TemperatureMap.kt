package landscapecontext

import kotlin.math.ln
import kotlin.math.pow

/**
 * Colour of black-body light by its temperature (Tanner Helland's fit, 1000 K to 40000 K).
 */
class TemperatureMap {
    /**
     * 0xRRGGBB of light at [kelvin]
     */
    fun toRgb(kelvin: Float): Int {
        val t = kelvin.coerceIn(1000f, 40000f) / 100f
        val r = if (t <= 66f) 255.0 else 329.698727446 * (t - 60.0).pow(-0.1332047592)
        val g = if (t <= 66f) 99.4708025861 * ln(t.toDouble()) - 161.1195681661 else 288.1221695283 * (t - 60.0).pow(-0.0755148492)
        val b = when {
            t >= 66f -> 255.0
            t <= 19f -> 0.0
            else -> 138.5177312231 * ln(t - 10.0) - 305.0447927307
        }
        return (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }

    private fun channel(value: Double): Int = value.toInt().coerceIn(0, 255)
}
