package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localizer

/**
 * The alert shown when the app could not load what it needs to start; [tag] names what failed.
 */
object ErrorDialogFactory {
    fun create(activity: Activity, tag: String): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(Localizer.get("Error"))
            .setMessage(Localizer.get("YoWindow could not start. Please reinstall the app.") + " (" + tag + ")")
            .setPositiveButton(Localizer.get("OK"), null)
            .create()
    }
}
