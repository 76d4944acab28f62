// Stand-in for an ad network SDK's native ad listener.
package ads

open class AdListener {
    open fun onAdClicked() {
    }

    open fun onAdClosed() {
    }

    open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
    }
}
