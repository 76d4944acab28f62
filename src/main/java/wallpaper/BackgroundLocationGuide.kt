/*
 * Builds an AlertDialog on the activity with a message, a checkbox view and one or two buttons,
 * and tracks the checkbox in showAgain. setText and setCheckboxVisible only store values that show
 * reads when it builds the dialog, so call them first. dispose closes the dialog without firing
 * onDismissed.
 */
package wallpaper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import i18n.Localizer
import rs.lib.mp.event.Callbacks
import yo.app.R

/**
 * Tells that the wallpaper or the widgets can't show the current location without the background
 * location permission; with two buttons it also offers the app's settings, where it is granted.
 */
class BackgroundLocationGuide(private val activity: Activity, private val buttonCount: Int) {
    /**
     * Fires from the dialog's dismiss listener however the dialog was closed, including through
     * the Settings and Close buttons.
     */
    val onDismissed = Callbacks()

    /** False once the user clears "Remind Me Later". */
    var showAgain = true
        private set

    private var text = ""
    private var checkboxVisible = false
    private var dialog: AlertDialog? = null

    fun setText(value: String) {
        text = value
    }

    fun setCheckboxVisible(value: Boolean) {
        checkboxVisible = value
    }

    fun show() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(text)
        val view = View.inflate(activity, R.layout.dialog_checkbox, null as ViewGroup?)
        val checkBox = view.findViewById<CheckBox>(R.id.checkbox)
        checkBox.visibility = if (checkboxVisible) View.VISIBLE else View.GONE
        // The box starts from showAgain, so showing the dialog again keeps the choice made last
        // time.
        checkBox.isChecked = showAgain
        checkBox.text = Localizer.translate("Remind Me Later")
        checkBox.setOnCheckedChangeListener { _, isChecked -> showAgain = isChecked }
        builder.setView(view)
        // Any count other than 2 gets a single OK button.
        if (buttonCount == 2) {
            builder.setPositiveButton(Localizer.translate("Settings")) { _, _ -> openAppSettings() }
            builder.setNegativeButton(Localizer.translate("Close"), null)
        } else {
            builder.setPositiveButton(android.R.string.ok, null)
        }
        builder.setOnDismissListener { onDismissed.dispatch() }
        dialog = builder.show()
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
    }

    fun dispose() {
        // The listener is cleared before dismiss so that closing through dispose does not dispatch
        // onDismissed.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }
}
