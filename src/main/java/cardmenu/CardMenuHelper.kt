/*
 * Builds the options list dialog and maps each menu action id to its drawable.
 */
package cardmenu

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import yo.app.R

/**
 * The landscape card's menu: action icons and the options dialog.
 */
object CardMenuHelper {
    /**
     * The callback gets the tapped row's index into options; the dialog is only created, and the
     * caller shows it.
     */
    fun createOptionsDialog(activity: Activity, options: List<String>, onSelect: (Int) -> Unit): Dialog {
        return AlertDialog.Builder(activity)
            .setItems(options.toTypedArray()) { _, which -> onSelect(which) }
            .create()
    }

    /**
     * Matches exact values only, so two ids combined, such as 1 and 2 into 3, throw.
     */
    fun getMenuIconId(id: Int): Int = when (id) {
        1 -> R.drawable.ic_properties
        2 -> R.drawable.ic_surprise
        16 -> R.drawable.ic_share
        4096 -> R.drawable.ic_delete
        65536 -> R.drawable.ic_crop
        1048576 -> R.drawable.ic_horizon
        16777216 -> R.drawable.ic_sky_edge
        268435456 -> R.drawable.ic_erase_sky
        else -> throw IllegalArgumentException("No icon for menu id $id")
    }
}
