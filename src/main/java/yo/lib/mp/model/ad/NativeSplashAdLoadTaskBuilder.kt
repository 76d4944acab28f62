/*
 * Hands a freshly loaded native ad to the task's owner, destroying the previous ad first. If the
 * task was cancelled or already finished, or the owner is disposing, the new ad is destroyed
 * instead of kept.
 */
package yo.lib.mp.model.ad

import ads.network.AdProvider
import ads.NativeAd
import core.DebugFlags
import core.Log

internal class NativeSplashAdLoadTaskBuilder(private val task: NativeSplashAdLoadTask, private val adProvider: AdProvider) {
    fun onNativeAdLoaded(nativeAd: NativeAd) {
        Log.debugWithTag(DebugFlags.FL, "onNativeAdLoaded()")
        // The old ad is dropped before any checks, so in the discard paths the owner ends up
        // holding no ad.
        task.owner.ad?.destroy()
        task.owner.ad = null
        if (task.isCancelled) {
            nativeAd.destroy()
            return
        }
        if (task.isFinished) {
            nativeAd.destroy()
            return
        }
        if (task.owner.isDisposing) {
            nativeAd.destroy()
        } else {
            task.owner.ad = nativeAd
            task.owner.adProvider = adProvider
        }
        task.done()
    }
}
