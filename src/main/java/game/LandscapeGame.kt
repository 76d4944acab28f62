package game

import app.ui.scheme.LandscapeGlView
import view.ticker.ViewTicker

/**
 * A game played over the landscape view. It runs from its start until back stops it; the
 * callback it is finished with disposes it.
 */
class LandscapeGame(view: LandscapeGlView) : ViewTicker(view) {
    init {
        name = "LandscapeGame"
    }

    override fun onStart() {
        enabled = true
    }

    override fun onStop() {
        enabled = false
    }

    override fun onStartWithCallback(callback: () -> Unit) {
        callback()
    }
}
