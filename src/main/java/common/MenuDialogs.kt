/*
 * Builds a list dialog from any adapter; a tapped row passes its position to onSelect.
 */
package common

import android.app.Activity
import android.app.Dialog
import android.widget.ListAdapter
import androidx.appcompat.app.AlertDialog

object MenuDialogs {
    fun createMenuDialog(activity: Activity, adapter: ListAdapter, onSelect: (Int) -> Unit): Dialog {
        return AlertDialog.Builder(activity)
            .setAdapter(adapter) { _, which -> onSelect(which) }
            .create()
    }
}
