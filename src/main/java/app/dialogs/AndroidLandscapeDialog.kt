package app.dialogs

import android.app.AlertDialog
import android.content.Context
import i18n.Localizer

/**
 * [LandscapeDialog] as an alert dialog. No rewarded video is offered: the ad network never
 * delivers one.
 */
class AndroidLandscapeDialog(private val context: Context, private val title: String, private val message: String?) : LandscapeDialog() {
    private var dialog: AlertDialog? = null

    private fun create(): AlertDialog {
        val text = StringBuilder()
        for (part in listOfNotNull(message, description)) {
            if (text.isNotEmpty()) text.append("\n\n")
            text.append(part)
        }
        if (trialDaysVisible && trialDaysCounter > 0) {
            text.append("\n\n").append(Localizer.formatDaysLabel(trialDaysCounter))
        }
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(text).setCancelable(cancellable)
        builder.setPositiveButton(primaryButtonText ?: Localizer.translate("OK")) { _, _ -> onPrimaryButtonClick?.run() }
        if (secondaryButtonVisible) {
            builder.setNegativeButton(secondaryButtonText) { _, _ -> onSecondaryButtonClick?.run() }
        }
        builder.setOnCancelListener { onCancel?.run() }
        builder.setOnDismissListener {
            dialog = null
            onClose.dispatch(this)
        }
        return builder.create()
    }

    override fun setVisible(value: Boolean) {
        var d = dialog
        if (d == null) {
            d = create()
            dialog = d
        }
        if (value) d.show() else d.hide()
    }

    override fun close() {
        dialog?.dismiss()
    }
}
