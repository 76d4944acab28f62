package yo.app.view.ads

import app.main.MainFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativePopupAdController

/**
 * Shows the loaded native splash ad over the main screen; the ad networks never deliver one, so
 * the dialog closes at once.
 */
class AndroidSimpleNativePopupAdController(private val fragment: MainFragment) : NativePopupAdController() {
    override fun openDialog(callback: Function0<*>?) {
        val owner = YoModel.ad.nativeSplashOwner
        if (owner.ad != null) {
            fragment.onBeforeNativeWindowOpen()
            owner.wasShown = true
            fragment.onAfterNativePopupClosed()
        }
        callback?.invoke()
    }

    override fun dispose() {
    }
}
