package numeric

import android.util.Half

/**
 * Packing of floats into 16-bit vertex data
 */
object FloatUtils {
    /**
     * The half-precision float bits of [value]
     */
    @JvmStatic
    fun floatToShort(value: Float): Short = Half.toHalf(value)

    /**
     * [value] (-1..1, clamped) as a normalized signed short, 1 being 32767
     */
    @JvmStatic
    fun toNormalizedShort(value: Float): Short = (value.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
}
