/*
 * Owns one native splash ad slot and falls through a queue of ad providers when loads fail. load
 * starts a NativeSplashAdLoadTask, and its finish handler clears loadTask, advances to the next
 * provider on error and retries until the index wraps back to startAdProviderIndex, then
 * dispatches onLoadFinish once. The queue is built lazily and resumes from the last provider that
 * succeeded, which is persisted in GeneralSettings. Closing an ad triggers a fresh load.
 */
package yo.lib.mp.model.ad

import ads.AdLoadResult
import ads.network.AdProvider
import ads.NativeAd
import core.AdContext
import ads.AdLoadError
import rs.lib.mp.event.MotionSignal
import app.services.CrashlyticsFacade
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

class NativeSplashAdOwner(val context: AdContext, val id: String) {
    var isDisposing = false
    @JvmField
    var onLoadFinish = MotionSignal<AdLoadResult?>()

    var ad: NativeAd? = null

    var wasShown = false

    private var loadTask: NativeSplashAdLoadTask? = null
    var adProvider: AdProvider? = null
    var startAdProviderIndex = 0
    var currentAdProviderIndex = 0
    /**
     * When the composed provider list differs from the stored one, the remembered good provider is
     * forgotten. The start moves to the remembered provider only if it is not last: with queue
     * a,b,c and last good c, index 2 equals size-1, so the start stays at 0.
     */
    private val adProviderQueue: Array<AdProvider> by lazy {
        YoModel.ad.composeAdProviderQueue().also { queue ->
            val lastProviders = queue.joinToString(",") { it.id }
            if (GeneralSettings.getLastNativeProviders() != lastProviders) {
                GeneralSettings.setLastNativeProviders(lastProviders)
                GeneralSettings.setLastGoodNativeProviderId(null)
            }
            val lastProviderId = GeneralSettings.getLastGoodNativeProviderId()
            val index = queue.indexOfLast { it.id == lastProviderId }
            if (index != -1 && index < queue.size - 1) {
                startAdProviderIndex = index
                currentAdProviderIndex = index
            }
        }
    }

    fun getCurrentAdProvider(): AdProvider {
        return adProviderQueue[currentAdProviderIndex]
    }

    val isLoading: Boolean get() = this.loadTask != null

    val isLoaded: Boolean get() = this.ad != null

    /**
     * Only sets a flag: later load calls return early, and an ad that arrives afterwards is
     * destroyed rather than kept.
     */
    fun dispose() {
        isDisposing = true
    }

    fun load() {
        if (isDisposing) return
        if (!YoModel.ad.canRequestAds) {
            CrashlyticsFacade.logException(IllegalStateException("canRequestAds is false"))
            return
        }
        // Only one task may run at a time; callers such as onAdClosed check isLoading first.
        if (loadTask != null) throw IllegalStateException("loadTask is not null")
        val task = NativeSplashAdLoadTask(this)
        task.onFinishSignal.once { e ->
            loadTask = null
            val error = task.error as AdLoadError?
            val result = AdLoadResult()
            if (error != null) {
                result.errorCode = error.errorCode
                // Example: three providers, start 1; failures step to 2, then 0, then back to 1,
                // which equals the start, so retries stop and the error result is dispatched.
                currentAdProviderIndex++
                if (currentAdProviderIndex > adProviderQueue.size - 1) {
                    currentAdProviderIndex = 0
                }
                if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                    load()
                    return@once
                }
            }
            // The index still points at the provider that loaded, so it becomes the remembered
            // starting point.
            if (task.isSuccess) {
                val adProvider = getCurrentAdProvider()
                GeneralSettings.setLastGoodNativeProviderId(adProvider.id)
            }
            onLoadFinish.dispatch(result)
        }
        loadTask = task
        task.start()
    }

    fun onAdClicked() {
    }

    fun onAdClosed() {
        if (YoModel.ad.canRequestAds && !isLoading) {
            load()
        }
    }
}
