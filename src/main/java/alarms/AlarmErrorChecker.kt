package alarms

import android.app.ForegroundServiceStartNotAllowedException
import android.os.Build

object AlarmErrorChecker {
    /**
     * True when the system refused to start a foreground service from the background (API 31+);
     * a start from an exact alarm is still allowed then.
     */
    @JvmStatic
    fun isExactAlarmError(e: IllegalStateException): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException
}
