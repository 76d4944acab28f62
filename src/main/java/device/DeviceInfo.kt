package device

import android.os.Build
import build.BuildFlags
import display.DisplayInfo

/**
 * The kind of device the app runs on.
 */
object DeviceInfo {
    @JvmStatic
    @get:JvmName("isTabletDevice")
    val isTablet: Boolean
        get() = isTablet()

    @JvmStatic
    fun isTablet(): Boolean = BuildFlags.isTablet()

    @JvmStatic
    fun isTv(): Boolean = BuildFlags.isTv()

    @JvmStatic
    fun isLargeScreen(): Boolean = BuildFlags.isLargeScreen()

    /**
     * The index of the screen's density bucket in ScreenDensity, 0 ldpi to 5 xxxhdpi.
     */
    @JvmStatic
    fun getDensity(): Int = DisplayInfo.getDensityIndex()

    /**
     * One line per fact, for the debug log.
     */
    @JvmStatic
    fun describe(): String =
        "manufacturer=${Build.MANUFACTURER}\nmodel=${Build.MODEL}\nsdk=${Build.VERSION.SDK_INT}\n" +
            "tablet=${isTablet()}\ntv=${isTv()}\nlargeScreen=${isLargeScreen()}\ndensity=${getDensity()}\n" +
            "screen=${BuildFlags.getScreenWidth()}x${BuildFlags.getScreenHeight()}"
}
