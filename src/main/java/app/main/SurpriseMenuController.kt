package app.main

import androidx.appcompat.app.AlertDialog
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The surprises of the selected landscape, offered from the overflow menu; the window plays the
 * one the user picks.
 */
class SurpriseMenuController(private val host: OverflowMenuController) {
    fun showSurpriseMenu() {
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeId(landscapeManager.getSelectedLandscapeId())
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: return
        val items = (if (info.hasManifest) info.manifest.surpriseMenuUi?.children else null) ?: return
        val labels = items.map { (if (it.emoji != null) it.emoji + " " else "") + Localizer.get(it.label) }
        AlertDialog.Builder(host.activity)
            .setItems(labels.toTypedArray()) { _, which ->
                host.mainFragment.mainController.requestLandscapeSurprise(items[which].id)
            }
            .show()
    }
}
