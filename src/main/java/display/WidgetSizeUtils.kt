package display

import android.content.Context
import kotlin.math.roundToInt

/**
 * Conversions between the dp sizes that launchers report for widgets and pixels.
 */
object WidgetSizeUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int = dpToPxInt(checkNotNull(context), dp)

    @JvmStatic
    fun dpToPxInt(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun toPixels(context: Context, dp: Int): Int = dpToPxInt(context, dp)

    /**
     * A dimension resource in dp, rounded.
     */
    @JvmStatic
    fun getDimension(context: Context, id: Int): Int =
        (context.resources.getDimension(id) / context.resources.displayMetrics.density).roundToInt()
}
