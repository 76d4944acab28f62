package guide

import window.AppWindow

/**
 * Opens the window's menu from the landscape screen.
 */
class SwipeController(private val win: AppWindow) {
    fun openMenu() {
        win.nativeUi.showMenu()
    }
}
