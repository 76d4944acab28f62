package platform

import android.app.Activity
import android.os.Build

/**
 * What the platform lets an activity do.
 */
object PlatformChecks {
    /**
     * Drawing under the system bars needs API 21 and an activity not in multi-window mode.
     */
    fun canDrawEdgeToEdge(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < 21) return false
        return Build.VERSION.SDK_INT < 24 || !activity.isInMultiWindowMode
    }
}
