// Stand-in for an ad network SDK's rewarded ad load callback.
package ads

open class AdLoadCallback {
    open fun onRewardedAdFailedToLoad(errorCode: Int) {
    }

    open fun onRewardedAdLoaded() {
    }
}
