// Stand-in for the ad network SDK's interstitial on Android: the stand-in network never delivers one, so none is shown.
package ads

import android.app.Activity

class AndroidInterstitialOwner : InterstitialAdOwner() {
    override fun showInterstitial(context: Activity) {
        error("No interstitial loaded")
    }
}
