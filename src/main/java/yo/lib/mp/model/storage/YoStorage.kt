package yo.lib.mp.model.storage

import android.os.Build

/**
 * The app's storage places. The landscapes the user makes or imports go to a folder picked
 * through the storage access framework where the system offers it.
 */
object YoStorage {
    /**
     * True where the landscapes live in a folder picked through the storage access framework
     * (Android 10 and later).
     */
    @JvmStatic
    fun isSafAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
