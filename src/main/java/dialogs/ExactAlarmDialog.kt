package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localizer

/**
 * Asks the user to let the app set exact alarms; [openSettings] runs on the settings button.
 */
object ExactAlarmDialog {
    fun create(activity: Activity, openSettings: () -> Unit): AlertDialog {
        return AlertDialog.Builder(activity)
            .setMessage(Localizer.get("Allow YoWindow to set exact alarms, so that the alarm clock rings on time."))
            .setPositiveButton(Localizer.get("Settings")) { _, _ -> openSettings() }
            .setNegativeButton(Localizer.get("Cancel"), null)
            .create()
    }
}
