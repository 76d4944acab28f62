package color

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import d6.ColorAlpha

/**
 * Conversions between colour forms
 */
object ColorUtil {
    @JvmStatic
    fun toHsv(color: Int, result: Container): Container {
        Color.RGBToHSV(color shr 16 and 0xFF, color shr 8 and 0xFF, color and 0xFF, result.hsv)
        return result
    }

    /**
     * The RGB colour, without alpha
     */
    @JvmStatic
    fun toColor(hsv: Container): Int = Color.HSVToColor(hsv.hsv) and 0xFFFFFF

    /**
     * A colour transform for a light to be computed into
     */
    @JvmStatic
    fun createColorArray(): FloatArray = ColorTransforms.create()

    /**
     * [rgb] into [result], fully opaque
     */
    @JvmStatic
    fun fromRgb(rgb: Int, result: ColorAlpha): ColorAlpha {
        result.color = rgb and 0xFFFFFF
        result.alpha = 1f
        return result
    }

    /**
     * 0xAARRGGBB
     */
    @JvmStatic
    fun toInt(c: ColorAlpha): Int = (Math.round(c.alpha.coerceIn(0f, 1f) * 255) shl 24) or (c.color and 0xFFFFFF)

    @JvmStatic
    fun rgbToHsl(color: Int, result: HslColor): HslColor {
        ColorUtils.colorToHSL(color, result.hsl)
        return result
    }
}
