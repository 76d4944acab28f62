/*
 * Creates an ad banner inside the given view after that view's first global layout pass, seeds it
 * with the fragment's orientation and stopped state, starts it and hands it to the fragment, which
 * later forwards start/stop changes to it and disposes it.
 */
package radar

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import yo.app.view.ads.AndroidBannerController

class BannerLayoutListener(private val view: View, private val fragment: RadarFragment): ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val view = this.view
        val fragment = this.fragment
        // Unregistering first makes this run only once; later layout passes would otherwise build
        // another banner controller each time.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val c = fragment.requireContext()
        val bannerContainer = view
        val botBannerUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val bannerController = AndroidBannerController(botBannerUnitId, c, bannerContainer)
        bannerController.setPortraitOrientation(fragment.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
        bannerController.setWindowStopped(fragment.isStopped)
        bannerController.start()
        fragment.setBannerController(bannerController)
    }
}
