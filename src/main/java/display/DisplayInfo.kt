package display

import android.util.DisplayMetrics
import core.AppHolder

/**
 * The screen of the device, read from the application's resources.
 */
object DisplayInfo {
    private val metrics: DisplayMetrics
        get() = AppHolder.getContext().resources.displayMetrics

    @JvmStatic
    fun getInstance(): DisplayInfo = this

    /**
     * The index of the screen's density bucket in ScreenDensity: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi,
     * 4 xxhdpi, 5 xxxhdpi.
     */
    @JvmStatic
    fun getDensityIndex(): Int {
        val dpi = metrics.densityDpi
        return when {
            dpi <= DisplayMetrics.DENSITY_LOW -> 0
            dpi <= DisplayMetrics.DENSITY_MEDIUM -> 1
            dpi <= DisplayMetrics.DENSITY_HIGH -> 2
            dpi <= DisplayMetrics.DENSITY_XHIGH -> 3
            dpi <= DisplayMetrics.DENSITY_XXHIGH -> 4
            else -> 5
        }
    }

    @JvmStatic
    fun getDpi(): Int = getDensityIndex()

    /**
     * The height of Android's status bar in dp; 0 where the system declares none.
     */
    val statusBarHeight: Float
        get() {
            val resources = AppHolder.getContext().resources
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (id == 0) return 0f
            return resources.getDimensionPixelSize(id) / metrics.density
        }
}
