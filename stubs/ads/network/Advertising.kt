// Stand-in for the ad networks' SDKs (AdMob, Huawei Ads, Yandex, myTarget): a network that never has an ad to show.
package ads.network

import ads.AdLoadCallback
import advertising.Interstitial

/**
 * Every ad it makes fails to load with [NO_FILL].
 */
class Advertising(id: String) : AdProvider(id) {
    fun createInterstitial(unitId: String): Interstitial = Interstitial(unitId)

    override fun loadRewardedAd(unitId: String, callback: AdLoadCallback) {
        callback.onRewardedAdFailedToLoad(NO_FILL)
    }

    companion object {
        const val NO_FILL = 3
    }
}
