package core

import android.app.ActivityManager
import android.content.Context
import rs.lib.mp.event.MotionSignal

/**
 * What the app knows of the device it runs on: whether it runs as a TV app, and how strong the
 * device is.
 */
object DeviceProfile {
    /**
     * Set from the device's UI mode when the app starts, and when the TV screen starts.
     */
    @JvmField
    var isTv = false

    /**
     * Set on devices whose maker limits the app's background work.
     */
    @JvmField
    var isRestricted = false

    /**
     * Set once an activity of the app has been created.
     */
    @JvmField
    var isActive = false

    @JvmStatic
    fun isTv(): Boolean = isTv

    /**
     * Dispatches the new value when the TV mode is set.
     */
    @JvmField
    val tvStatusEvent = MotionSignal<Boolean?>()

    @JvmStatic
    fun setTvMode(value: Boolean) {
        isTv = value
        tvStatusEvent.dispatch(value)
    }

    @JvmStatic
    fun setActive(value: Boolean) {
        isActive = value
    }

    private val activityManager: ActivityManager
        get() = AppHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    @JvmStatic
    val isLowPowerDevice: Boolean
        get() = activityManager.isLowRamDevice

    /**
     * Connection changes are reported by Android's ConnectivityManager on every supported version.
     */
    @JvmStatic
    fun isConnectionDetectionSupported(): Boolean = true

    @JvmStatic
    fun getCurrent(): DeviceProfile = this

    /**
     * The device's strength: its per-app memory class in units of 64 MB (192 MB gives 3), 1 on a
     * low-RAM device.
     */
    fun getScore(): Float = if (activityManager.isLowRamDevice) 1f else activityManager.memoryClass / 64f
}
