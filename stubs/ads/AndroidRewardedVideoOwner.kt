// Stand-in for the ad network SDK's rewarded video on Android: the stand-in network never delivers a video, so none is shown.
package ads

import android.app.Activity

class AndroidRewardedVideoOwner : RewardedVideoAdOwner() {
    override fun showRewardedVideo(context: Activity) {
        error("No rewarded video loaded")
    }
}
