// Stand-in for the ad networks' SDKs (AdMob, Huawei Ads, Yandex, myTarget): a network that never has an ad to show.
package ads.network

import ads.AdLoadCallback
import advertising.AdListener
import advertising.Interstitial
import android.util.Log
import core.AdContext

/**
 * Every ad it makes fails to load with [NO_FILL].
 */
class Advertising(id: String) : AdProvider(id) {
    fun createInterstitial(unitId: String): Interstitial = Interstitial(unitId)

    override fun loadRewardedAd(unitId: String, callback: AdLoadCallback) {
        callback.onRewardedAdFailedToLoad(NO_FILL)
    }

    override fun loadBanner(unitId: String, listener: AdListener) {
        Log.i("Ads", "Banner failed to load: No fill, network=$id, unit=$unitId")
        listener.onAdFailedToLoad(NO_FILL, "No fill")
    }

    override fun loadNativeAd(context: AdContext, unitId: String, listener: ads.AdListener) {
        Log.i("Ads", "Native ad failed to load: No fill, network=$id, unit=$unitId")
        listener.onAdFailedToLoad(NO_FILL, "No fill")
    }

    companion object {
        const val NO_FILL = 3
    }
}
