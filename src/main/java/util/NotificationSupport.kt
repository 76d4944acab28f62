package util

import android.os.Build

object NotificationSupport {
    /**
     * Notification groups came with Android 7
     */
    @JvmStatic
    fun supportsGroups(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
