package yo.lib.mp.model.ad

/**
 * How a rewarded video flow ended: 1 rewarded, 2 closed without reward, 3 an interstitial shown
 * instead, 4 no ad loaded, 6 cancelled by the user.
 */
class RewardedVideoResult(val id: Int) {
    /**
     * The rewarded video or the interstitial in its place was shown.
     */
    fun wasAdWatched(): Boolean = id == 1 || id == 3
}
