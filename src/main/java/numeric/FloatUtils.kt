package numeric

/**
 * Float conversions for GPU buffers.
 */
object FloatUtils {
    /**
     * The IEEE 754 half-precision bits of value, rounded to nearest; too large values become
     * infinity, too small ones zero.
     */
    fun floatToShort(value: Float): Short {
        val bits = java.lang.Float.floatToIntBits(value)
        val sign = (bits ushr 16) and 0x8000
        val exp = ((bits ushr 23) and 0xff) - 127 + 15
        var mantissa = bits and 0x7fffff
        if (((bits ushr 23) and 0xff) == 0xff) return (sign or 0x7c00 or (if (mantissa != 0) 0x200 else 0)).toShort()
        if (exp >= 0x1f) return (sign or 0x7c00).toShort()
        if (exp <= 0) {
            if (exp < -10) return sign.toShort()
            mantissa = mantissa or 0x800000
            val shift = 14 - exp
            val half = (mantissa + (1 shl (shift - 1))) ushr shift
            return (sign or half).toShort()
        }
        val half = sign or (exp shl 10) or ((mantissa + 0x1000) ushr 13)
        return half.toShort()
    }
}
