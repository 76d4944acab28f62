/*
 * Shows a single-choice dialog for the server root domain. The first entry is a translated "Auto",
 * and a third domain is added only under the Russia account estimation or the debug flag. Picking
 * an entry saves it through GeneralSettings and closes the dialog.
 */
package app.main

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import core.DebugFlags
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

object ServerChooserDialog {
    fun show(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(Localizer.translate("Server"))
        val ids = arrayListOf(Localizer.translate("Auto"), "weatherapp.example")
        if (YoModel.licenseManager.isRussiaAccountEstimation || DebugFlags.russianServer) {
            ids.add("weatherapp-ru.example")
        }
        val currentIndex = ids.indexOf(GeneralSettings.getUserRootDomain())
        // A stored domain not in the list, or none at all, gives -1, so "Auto" is preselected.
        val checkedItem = if (currentIndex == -1) 0 else currentIndex
        builder.setSingleChoiceItems(ids.toTypedArray(), checkedItem) { dialog: DialogInterface, item: Int -> selectDomain(ids, dialog, item) }
        builder.create().show()
    }

    private fun selectDomain(ids: ArrayList<String>, dialog: DialogInterface, selectedIndex: Int) {
        val selectedId = ids[selectedIndex]
        // Index 0 saves null, not the translated "Auto" label.
        val id = if (selectedIndex == 0) null else selectedId
        GeneralSettings.setUserRootDomain(id)
        dialog.dismiss()
    }
}
