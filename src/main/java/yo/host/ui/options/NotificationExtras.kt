package yo.host.ui.options

import android.app.Activity
import build.BuildFlags
import dialogs.SimpleDialog
import i18n.Localizer

/**
 * Tells the user that notifications are off for the app and offers to open the app's
 * notification settings.
 */
class NotificationExtras(private val activity: Activity) {
    fun show() {
        val dialog = SimpleDialog(activity, -1)
        dialog.setPositiveAction { BuildFlags.openNotificationSettings(activity) }
        dialog.build(
            Localizer.get("Notifications"),
            Localizer.get("Allow notifications for the app in the system settings"),
            Localizer.get("Settings")
        ).show()
    }
}
