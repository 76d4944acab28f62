package dialogs

import android.app.Activity
import android.app.AlertDialog

/**
 * A message dialog with one positive button; [iconId] is a drawable shown beside the title, or -1
 * for none. The positive action may be set after [build].
 */
class SimpleDialog(private val activity: Activity, private val iconId: Int) {
    private var positiveAction: (() -> Unit)? = null

    fun build(title: String, message: String, positiveText: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ -> positiveAction?.invoke() }
        if (iconId != -1) {
            builder.setIcon(iconId)
        }
        return builder.create()
    }

    fun setPositiveAction(action: () -> Unit) {
        positiveAction = action
    }
}
