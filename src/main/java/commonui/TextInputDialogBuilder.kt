/*
 * Builds an AlertDialog around a single-line EditText that starts with the given text. Its OK
 * button is enabled only while the trimmed text is at least minLength characters long. onConfirm
 * and onCancel are read when a button is pressed, not when the dialog is built, so they may be
 * assigned after buildDialog returns.
 */
package commonui

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import i18n.Localizer

/**
 * A dialog that asks for one line of text; OK is enabled while the text is at least minLength
 * long and hands the trimmed text to [onConfirm].
 */
class TextInputDialogBuilder(private val activity: Activity) {
    var onCancel: (() -> Unit)? = null
    var onConfirm: ((String) -> Unit)? = null

    fun buildDialog(title: String, hint: String, text: String, minLength: Int): AlertDialog {
        val input = EditText(activity)
        input.hint = hint
        input.setSingleLine()
        input.setText(text)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(Localizer.translate("OK")) { _, _ -> onConfirm?.invoke(input.text.toString().trim()) }
            .setNegativeButton(Localizer.translate("Cancel")) { d, _ -> d.cancel() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
        // The first enablement check runs when the dialog is shown. From then on, afterTextChanged
        // repeats it on every edit.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = input.text.trim().length >= minLength
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Example: with minLength 3, the text " ab " trims to 2 characters, so OK stays
                // disabled until a third character is typed.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = s.trim().length >= minLength
            }
        })
        return dialog
    }
}
