package yo.app.view.ads

import app.host2.AndroidHostController

/**
 * The window's full-screen ads: the networks' interstitials, which never fill here, and the app's
 * own interstitial, the offer of the unlimited version.
 */
class PopupAdController(private val win: AndroidHostController) {
    /**
     * Starts loading the networks' interstitials; none is ever delivered.
     */
    fun start() {
    }

    /**
     * Shows a loaded network interstitial; the networks have none to give.
     */
    fun requestShow() {
    }

    fun showYoInterstitial(callback: () -> Unit) {
        win.nativeUi.showSaleDialog()
        callback()
    }

    fun dispose() {
    }
}
