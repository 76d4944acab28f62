package n5

import android.app.ActivityManager
import android.content.Context

object AndroidUtils {
    /**
     * True when the app's process is the one in the foreground.
     */
    @JvmStatic
    fun isInForeground(context: Context): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
