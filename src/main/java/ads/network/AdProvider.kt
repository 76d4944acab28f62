package ads.network

import ads.AdLoadCallback
import advertising.AdListener
import advertising.AdSize
import adunit.AdUnit
import core.AdContext

/**
 * An ad network. Provides no ad units; both lookups return null.
 */
abstract class AdProvider(val id: String) {
    /**
     * Requests a rewarded video of the unit; [callback] hears whether it loaded.
     */
    abstract fun loadRewardedAd(unitId: String, callback: AdLoadCallback)

    /**
     * Requests a banner of the unit; [listener] hears whether it loaded.
     */
    abstract fun loadBanner(unitId: String, listener: AdListener)

    /**
     * Requests a native ad of the unit; [listener] hears whether it loaded.
     */
    abstract fun loadNativeAd(context: AdContext, unitId: String, listener: ads.AdListener)

    /**
     * The networkId is ignored because every lookup returns null.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getAdUnitForNetwork(networkId: String): AdUnit? = null

    fun getDefaultAdUnit(): AdUnit? = null

    /**
     * The banner size that fits the width (px): full width at the standard banner height.
     */
    fun getAdaptiveBannerSize(width: Int): AdSize = AdSize(width, AdSize.BANNER_HEIGHT)
}
