package ads.network

import advertising.AdSize
import adunit.AdUnit

/**
 * Provides no ad units; both lookups return null.
 */
open class AdProvider(val id: String) {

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
