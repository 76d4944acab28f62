package imaging

import android.content.Context

object ScreenUtils {
    /**
     * Width and height of the display in pixels, in the current orientation.
     */
    fun getScreenSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
