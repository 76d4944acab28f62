package uiutil

import android.content.Context

object DisplayUtil {
    /**
     * Half the screen's shorter side, in pixels.
     */
    fun getBaseSize(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return minOf(metrics.widthPixels, metrics.heightPixels) / 2
    }
}
