// Stand-in for an ad network SDK's interstitial and banner listener.
package advertising

open class AdListener {
    open fun onAdLoaded() {
    }

    open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
    }

    open fun onAdClosed() {
    }

    open fun onAdImpression() {
    }
}
