package yo.app.view.ads

import ads.InterstitialAdOwner
import app.host2.AndroidHostController
import yo.lib.mp.model.YoModel

/**
 * The window's full-screen ads: the networks' interstitial, asked for at the start and shown once
 * loaded, and the app's own interstitial, the offer of the unlimited version.
 */
class PopupAdController(private val win: AndroidHostController) {
    /**
     * Asks the ad network for an interstitial, unless one is loading or loaded.
     */
    fun start() {
        val owner = YoModel.ad.interstitialOwner
        if (!owner.isLoading && !owner.isLoaded) {
            owner.load()
        }
    }

    /**
     * Shows the network's interstitial if it has loaded one.
     */
    fun requestShow() {
        val owner = YoModel.ad.interstitialOwner as InterstitialAdOwner
        if (owner.isLoaded) {
            owner.showInterstitial(win.activity)
        }
    }

    fun showYoInterstitial(callback: () -> Unit) {
        win.nativeUi.showSaleDialog()
        callback()
    }

    fun dispose() {
    }
}
