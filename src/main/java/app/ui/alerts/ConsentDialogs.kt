/*
 * Shows three dialogs on an activity: a yes/no consent prompt, a warning with OK and Cancel, and a
 * full-version prompt. The consent dialog sends each outcome to its own callback: Yes, No, or
 * cancellation. The warning calls back only on OK.
 */
package app.ui.alerts

import android.app.Activity
import android.app.AlertDialog
import dialogs.SimpleDialog
import i18n.Localizer
import java.util.Locale

object ConsentDialogs {
    fun showConsentDialog(
        activity: Activity, message: String?,
        agreeCallback: () -> Unit, disagreeCallback: () -> Unit, cancelCallback: () -> Unit
    ) {
        val ad = AlertDialog.Builder(activity)
        ad.setMessage(message)
        ad.setPositiveButton(Localizer.localize("Yes")) { dialog, id -> agreeCallback.invoke() }
        ad.setNegativeButton(Localizer.localize("No")) { dialog, id -> disagreeCallback.invoke() }
        // Cancelling is separate from No: dismissing with the back key calls cancelCallback, not
        // disagreeCallback.
        ad.setOnCancelListener { dialog -> cancelCallback.invoke() }
        ad.create().show()
    }

    fun showWarningDialog(activity: Activity, message: String?, agreeCallback: () -> Unit) {
        val warning = Localizer.localize("Warning")
        // The title is upper-cased with the device's default locale.
        val upperWarning = warning.uppercase(Locale.getDefault())
        val ad = AlertDialog.Builder(activity)
        ad.setMessage(message)
        ad.setTitle(upperWarning)

        ad.setPositiveButton("OK") { dialog, id -> agreeCallback.invoke() }
        // No cancel listener is set on this builder, so Cancel only closes the warning and no
        // callback runs.
        ad.setNegativeButton(Localizer.localize("Cancel")) { dialog, id -> dialog.cancel() }

        ad.create().show()
    }

    fun showUnlockDialog(activity: Activity) {
        val simpleDialog = SimpleDialog(activity, -1)
        val dialog = simpleDialog.build(
            Localizer.localize("Get Full Version"),
            Localizer.localize("All weather stations available in Full Version of YoWindow"),
            Localizer.localize("Unlock weather station")
        )

        // The positive action only dismisses the dialog; nothing else is triggered.
        simpleDialog.setPositiveAction({ dialog.dismiss() })
        dialog.show()
    }
}
