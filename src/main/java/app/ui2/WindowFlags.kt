/*
 * Activity extensions that switch keyguard dismissal, showing over the lock screen and waking the
 * screen. They use the Activity or KeyguardManager API on newer releases and the older window
 * flags otherwise; openUri launches a view intent and handles a missing handler.
 */
package app.ui2

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import app.services.CrashlyticsFacade
import i18n.Localizer

fun Activity.dismissKeyguard() {
    // From API 26 the keyguard is dismissed by request, with a null callback so the outcome is not
    // reported; earlier releases use the window flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    }
    else {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

/**
 * Clears only the window flag, which dismissKeyguard sets only below API 26.
 */
fun Activity.clearDismissKeyguard() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}

fun Activity.hideWhenLocked() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
    }
    else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.showWhenLocked() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
    }
    else {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.turnScreenOff() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(false)
    }
    else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.turnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(true)
    }
    else {
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.openUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        this.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, Localizer.localize("Error"), Toast.LENGTH_SHORT).show()
        CrashlyticsFacade.recordException(e)
    }
}
