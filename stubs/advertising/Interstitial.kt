// Stand-in for an ad network SDK's interstitial ad: a request always ends in a no-fill error.
package advertising

import ads.network.Advertising

class Interstitial(val unitId: String) {
    private var listener: AdListener? = null

    val isAdReady: Boolean get() = false

    val isAdLoading: Boolean get() = false

    fun setListener(listener: AdListener?) {
        this.listener = listener
    }

    /**
     * Requests an ad; the network has none, so the listener hears onAdFailedToLoad at once.
     */
    fun onStart() {
        listener?.onAdFailedToLoad(Advertising.NO_FILL, "No fill")
    }
}
