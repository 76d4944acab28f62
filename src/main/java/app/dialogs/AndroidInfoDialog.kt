/*
 * Shows the InfoDialog's text, with details below a blank line when set, in an alert with one OK
 * button; dismissing it in any way calls onClose.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.Context
import i18n.Localizer

/**
 * [InfoDialog] as an alert dialog with one button.
 */
class AndroidInfoDialog(private val context: Context) : InfoDialog() {
    override fun show() {
        val message = if (details != null) "$text\n\n$details" else text
        AlertDialog.Builder(context).setMessage(message)
            .setPositiveButton(Localizer.translate("OK"), null)
            .setOnDismissListener { onClose?.invoke(this) }
            .show()
    }
}
