package app.locale

import core.DebugFlags
import window.AppWindow

/**
 * Sets the window up for the store's screenshots; the shots' place names come from the
 * locales' city names.
 */
class ShotController(private val win: AppWindow) {
    /** Turns the shot mode on and shows the first shot. */
    fun open() {
        DebugFlags.isShotMode = true
        showDisasterShot()
    }

    /** The village shot, taken under the disaster weather. */
    fun showDisasterShot() {
        win.openLandscape(VILLAGE_ID, false)
    }

    private companion object {
        const val VILLAGE_ID = "com.yowindow.village"
    }
}
