package locationsearch

import android.app.Activity
import android.app.AlertDialog
import i18n.Localizer

/**
 * Asks the user to confirm; [execute] runs only when they agree.
 */
abstract class ConfirmTask(private val activity: Activity) {
    abstract fun execute()

    fun start() {
        AlertDialog.Builder(activity)
            .setMessage(Localizer.get("Are you sure?"))
            .setPositiveButton(Localizer.get("Yes")) { _, _ -> execute() }
            .setNegativeButton(Localizer.get("No"), null)
            .show()
    }
}
