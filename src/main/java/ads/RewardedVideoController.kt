package ads

import android.app.Activity
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/**
 * Runs one rewarded video flow for a screen; the result comes through [videoViewModel]'s onFinish.
 */
class RewardedVideoController(private val activity: Activity) {
    val videoViewModel = RewardedVideoWithFallbackViewModel()

    fun start() {
        videoViewModel.show()
    }

    fun dispose() {
        videoViewModel.dispose()
    }
}
