/*
 * Builds a one-line text prompt: OK hands the trimmed text to onResult, while the Cancel button or
 * dismissal by back or an outside touch calls onCancel.
 */
package ui

import android.app.Activity
import android.app.Dialog
import android.text.InputFilter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import i18n.Localizer

/**
 * Asks for one line of text; [onResult] gets the trimmed text on OK, [onCancel] runs otherwise.
 */
class TextInputDialog(private val activity: Activity) {
    /**
     * Both callbacks are read at click time, so they may be set after create().
     */
    var onCancel: (() -> Unit)? = null
    var onResult: ((String) -> Unit)? = null

    fun create(title: String, hint: String, text: String, maxLength: Int): Dialog {
        val input = EditText(activity)
        input.hint = hint
        // The filter is set before setText, so it also cuts an initial text longer than maxLength.
        input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        input.setText(text)
        input.setSingleLine()
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(Localizer.get("OK")) { _, _ -> onResult?.invoke(input.text.toString().trim()) }
            .setNegativeButton(Localizer.get("Cancel")) { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
    }
}
