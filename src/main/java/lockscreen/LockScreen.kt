/*
 * Pairs of helpers switch an activity's show-over-lock-screen, turn-screen-on and dismiss-keyguard
 * behaviour, using the Activity or KeyguardManager API on newer Android versions and the older
 * window flags otherwise.
 */
package lockscreen

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.view.WindowManager

/**
 * Window flags that let an activity (the alarm wake-up) show over the lock screen and wake the
 * screen, through the activity methods from API 27 on and the window flags below.
 */
@Suppress("DEPRECATION")
fun showWhenLocked(activity: Activity) {
    // API 27 added Activity.setShowWhenLocked and setTurnScreenOn, which replace the deprecated
    // window flags used below that level.
    if (Build.VERSION.SDK_INT >= 27) {
        activity.setShowWhenLocked(true)
    } else {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

@Suppress("DEPRECATION")
fun hideWhenLocked(activity: Activity) {
    // Each hide or off helper splits on the same version as its partner above, so both act through
    // the same mechanism.
    if (Build.VERSION.SDK_INT >= 27) {
        activity.setShowWhenLocked(false)
    } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

@Suppress("DEPRECATION")
fun turnScreenOn(activity: Activity) {
    if (Build.VERSION.SDK_INT >= 27) {
        activity.setTurnScreenOn(true)
    } else {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

@Suppress("DEPRECATION")
fun turnScreenOff(activity: Activity) {
    if (Build.VERSION.SDK_INT >= 27) {
        activity.setTurnScreenOn(false)
    } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

@Suppress("DEPRECATION")
fun dismissKeyguard(activity: Activity) {
    // requestDismissKeyguard exists from API 26 and asks the system to dismiss the keyguard, which
    // may prompt for the user's credential; with a null callback the outcome is not reported.
    if (Build.VERSION.SDK_INT >= 26) {
        val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguard.requestDismissKeyguard(activity, null)
    } else {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

@Suppress("DEPRECATION")
fun clearDismissKeyguard(activity: Activity) {
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}
