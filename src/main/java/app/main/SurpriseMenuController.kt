package app.main

import androidx.appcompat.app.AlertDialog

/**
 * The surprises of the menu's model (the selected landscape's, then football and the scene's),
 * offered from the overflow menu; football starts the window's game, the landscape plays the rest.
 */
class SurpriseMenuController(private val host: OverflowMenuController) {
    fun showSurpriseMenu() {
        val items = host.menuViewModel.controller.items
        val labels = items.map { (if (it.emoji != null) it.emoji + " " else "") + it.title }
        AlertDialog.Builder(host.activity)
            .setItems(labels.toTypedArray()) { _, which ->
                val window = host.mainFragment.mainController
                val id = items[which].id
                if (id == "football") window.startGame() else window.requestLandscapeSurprise(id)
            }
            .show()
    }
}
