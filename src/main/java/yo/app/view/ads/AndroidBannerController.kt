package yo.app.view.ads

import advertising.AdBanner
import advertising.AdListener
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.activity.ActivityUtils
import core.MpContext
import yo.app.R
import yo.lib.mp.model.ad.BannerController

/**
 * The banner at the bottom of [container], for the ad unit [unitId]. Each load asks the current ad
 * network; while no banner is loaded the stub ("Remove ads") shows in its place, and a tap on it
 * opens the purchase.
 */
class AndroidBannerController(
    private val unitId: String,
    context: Context,
    private val container: View
) : BannerController(MpContext(context)) {
    private val banner = AdBanner()

    private val stub: View = LayoutInflater.from(context).inflate(R.layout.banner_stub, container as ViewGroup, false)

    private var isStubWanted = false

    private val listener = object : AdListener() {
        override fun onAdLoaded() {
            adLoaded()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            adFailedToLoad()
        }
    }

    init {
        (container as ViewGroup).addView(stub)
        stub.setOnClickListener {
            if (canOpenWindow) ActivityUtils.openPurchase(container.context, false)
        }
    }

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
        currentAdProvider.loadBanner(unitId, listener)
    }

    override fun doPause() {
    }

    override fun doResume() {
    }

    /**
     * A visible banner that has nothing loaded and nothing loading starts a load.
     */
    override fun doUpdateBanner() {
        updateStubView()
        if (!isRunning || isPaused || !isVisible) return
        if (isLoaded || isLoading) return
        doLoadBanner()
    }

    override fun doStubVisibleChange(visible: Boolean) {
        isStubWanted = visible
        updateStubView()
    }

    /**
     * The stub shows only where the banner may show.
     */
    private fun updateStubView() {
        stub.visibility = if (isStubWanted && isVisible) View.VISIBLE else View.GONE
    }

    override fun doUpdateBannerContainerHeight(height: Int) {
    }

    override fun doUpdateStub(title: String, subtitle: String) {
        stub.findViewById<TextView>(R.id.banner_stub_title).text = title
        stub.findViewById<TextView>(R.id.banner_stub_subtitle).text = subtitle
    }

    override fun doDeleteBanner() {
    }
}
