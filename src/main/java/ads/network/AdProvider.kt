package ads.network

import adunit.AdUnit

/**
 * Provides no ad units; both lookups return null.
 */
class AdProvider {

    /**
     * The networkId is ignored because every lookup returns null.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getAdUnitForNetwork(networkId: String): AdUnit? = null

    fun getDefaultAdUnit(): AdUnit? = null
}
