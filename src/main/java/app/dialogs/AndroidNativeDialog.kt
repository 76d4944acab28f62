/*
 * Shows a NativeDialog as a platform alert built from the fields its base class holds. Its two
 * buttons set the confirmed or postponed flag that the getters report. The dismiss listener then
 * runs the close actions, so those actions can read the flags.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.widget.CheckBox
import i18n.Localizer
import ui.NativeDialog
import yo.app.R

/**
 * [NativeDialog] as an alert dialog: its button confirms and runs the secondary action (the
 * feature), "Later" postpones; any close runs the primary action (the box), then the tertiary one.
 */
class AndroidNativeDialog(private val context: Context) : NativeDialog() {
    private var dialog: AlertDialog? = null
    private var checkBox: CheckBox? = null
    private var confirmed = false
    private var postponed = false

    override fun isChecked(): Boolean = checkBox?.isChecked == true

    override fun isPostponed(): Boolean = postponed

    override fun isConfirmed(): Boolean = confirmed

    override fun show() {
        val text = SpannableStringBuilder()
        // Null parts are skipped and the rest are joined by blank lines: subtitle null, message
        // "A" and description "B" give "A\n\nB".
        for (part in listOfNotNull(subtitle, message, description)) {
            if (text.isNotEmpty()) text.append("\n\n")
            text.append(part)
        }
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(text)
        // The box appears only when a feature is set; without one checkBox stays null and
        // isChecked reports false.
        if (featureId != null) {
            val view = LayoutInflater.from(context).inflate(R.layout.alert_checkbox, null)
            val box = view.findViewById<CheckBox>(R.id.alert_checkbox)
            box.text = Localizer.translate("Don't show again")
            checkBox = box
            builder.setView(view)
        }
        // The label falls back from buttonText to primaryText to a translated "OK".
        builder.setPositiveButton(buttonText ?: primaryText ?: Localizer.translate("OK")) { _, _ ->
            confirmed = true
            secondaryAction?.run()
        }
        builder.setNegativeButton(secondaryText ?: Localizer.translate("Later")) { _, _ ->
            postponed = true
        }
        // Runs on every close: either button, back, or dismiss(). Android calls a button's
        // listener before it dismisses, so confirmed or postponed is already set when these
        // actions run.
        builder.setOnDismissListener {
            primaryAction?.run()
            tertiaryAction?.run()
            onFinishCallback?.run()
        }
        dialog = builder.show()
    }

    override fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
