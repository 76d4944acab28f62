package yo.app.view.ads

import advertising.AdBanner
import android.content.Context
import android.view.View
import core.MpContext
import yo.lib.mp.model.ad.BannerController

/**
 * The banner under a screen of the app, in [container], for the ad unit [unitId]. The ad networks
 * are stand-ins that never fill a banner, so every load fails and the controller goes on to the
 * next provider and its retry delays.
 */
class AndroidBannerController(
    private val unitId: String,
    context: Context,
    private val container: View
) : BannerController(MpContext(context)) {
    private val banner = AdBanner()

    @JvmName("assignPortraitOrientation")
    fun setPortraitOrientation(value: Boolean) {
        isPortraitOrientation = value
    }

    @JvmName("assignWindowStopped")
    fun setWindowStopped(value: Boolean) {
        isWindowStopped = value
    }

    override fun doGetBanner(): AdBanner = banner

    override fun doGetWindowWidth(): Int = container.width

    override fun doLoadBanner() {
        isLoading = true
        adFailedToLoad()
    }

    override fun doPause() {
    }

    override fun doResume() {
    }

    /**
     * A visible banner that has nothing loaded and nothing loading starts a load.
     */
    override fun doUpdateBanner() {
        if (!isRunning || isPaused || !isVisible) return
        if (isLoaded || isLoading) return
        doLoadBanner()
    }

    override fun doStubVisibleChange(visible: Boolean) {
    }

    override fun doUpdateBannerContainerHeight(height: Int) {
    }

    override fun doUpdateStub(title: String, subtitle: String) {
    }

    override fun doDeleteBanner() {
    }
}
