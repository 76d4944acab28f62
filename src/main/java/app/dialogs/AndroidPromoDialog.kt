/*
 * Shows a PromoDialog as a platform alert: its button runs the click callback, and a close by any
 * route runs onClose.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.Context

/**
 * [PromoDialog] as an alert dialog; its button runs the button action.
 */
class AndroidPromoDialog(private val context: Context) : PromoDialog() {
    private var dialog: AlertDialog? = null
    private var shown = false

    override fun wasShown(): Boolean = shown

    override fun show() {
        dialog = AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(buttonText) { _, _ -> onButtonClick?.run() }
            .setOnDismissListener { onClose?.run() }
            .show()
        // Set once show() returns and never cleared, even by dismiss, so wasShown tells whether
        // the dialog ever appeared.
        shown = true
    }

    override fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
