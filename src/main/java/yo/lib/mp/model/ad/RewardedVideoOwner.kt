/*
 * Manages rewarded ad loading for one unit id across a rotating queue of providers. load marks
 * isLoading and asks the current provider; adLoadCallback records the last good provider on
 * success and dispatches onAdLoaded. On failure it clears the ad, dispatches onAdLoadError, waits
 * for connectivity when offline or enables the auto repeater for codes 0 and 2, and then moves to
 * the next provider, reloading until the index returns to startAdProviderIndex. dispose removes
 * signal listeners and the connectivity listener and stops the repeater.
 */
package yo.lib.mp.model.ad

import ads.AdLoadCallback
import ads.network.AdProvider
import ads.RewardedAd
import core.AutoRepeater
import core.DebugFlags
import core.Log
import app.download.NetworkMonitor
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/**
 * An separate instance that manages RewardedVideoAd instances.
 */
abstract class RewardedVideoOwner(val id: String) {
    val onAdClosed = MotionSignal<Unit>()
    val onAdLoaded = MotionSignal<Unit>()
    val onAdLoadError = MotionSignal<Unit>()
    val onRewarded = MotionSignal<Unit>()

    /**
     * isLoaded is derived from this field; every load failure resets it to null.
     */
    var rewardedAd: RewardedAd? = null
    var isLoading = false
        private set
    var isRewarded = false
        protected set
    var lastLoadError = 0
        private set

    /**
     * Repeats loading after a failed request.
     */
    private val autoRepeaterToLoad = AutoRepeater { autoRepeatLoad() }

    private var adLoadCallback: AdLoadCallback = object : AdLoadCallback() {

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            log("onRewardedVideoAdFailedToLoad: code=" + errorCode)
            lastLoadError = errorCode
            // Cleared before the rotation below, which may call load, because load fails its check
            // while a load is in flight.
            isLoading = false
            rewardedAd = null
            onAdLoadError.dispatch(null)
            // Offline: onConnectionChange is registered and will reload once the network returns.
            if (!NetworkMonitor.isConnected()) {
                isWaitingForConnectionToLoad = true
                NetworkMonitor.events.add(onConnectionChange)
            } else if ((errorCode == 0 || errorCode == 2) && YoModel.ad.canRequestAds) {
                autoRepeaterToLoad.setEnabled(true)
            }
            if (errorCode == 0) {
                log("Internal error");
            }
            if (errorCode == 2) {
                log("Network error");
            }
            if (errorCode == 3) {
                log("No fill");
            }

            // If this reloads, load unregisters the connection wait and disables the repeater
            // armed above. Example: two providers, start 0; a failure moves to 1 and reloads, a
            // second failure wraps to 0, equal to the start, so no reload.
            currentAdProviderIndex++
            if (currentAdProviderIndex > adProviderQueue.size - 1) {
                currentAdProviderIndex = 0
            }
            if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                load()
            }
        }

        override fun onRewardedAdLoaded() {
            log("onRewardedVideoAdLoaded")
            isLoading = false
            val adProvider = getCurrentAdProvider()
            GeneralSettings.setLastGoodRewardedProviderId(adProvider.id)
            onAdLoaded.dispatch(null)
        }
    }

    /**
     * Same ordering as the native owner, but with the rewarded settings keys, so the two remember
     * their good providers separately.
     */
    private val adProviderQueue: Array<AdProvider> by lazy {
        YoModel.ad.composeAdProviderQueue().also { queue ->
            val lastProviders = queue.joinToString(",") { it.id }
            if (GeneralSettings.getLastRewardedProviders() != lastProviders) {
                GeneralSettings.setLastRewardedProviders(lastProviders)
                GeneralSettings.setLastGoodRewardedProviderId(null)
            }
            val lastProviderId = GeneralSettings.getLastGoodRewardedProviderId()
            val index = queue.indexOfLast { it.id == lastProviderId }
            if (index != -1 && index < queue.size - 1) {
                startAdProviderIndex = index
                currentAdProviderIndex = index
            }
        }
    }
    /**
     * Declared after the lazy queue, but the lazy body runs on first access after construction, so
     * the start index it sets is not overwritten by these initializers.
     */
    var currentAdProviderIndex = 0
    var startAdProviderIndex = 0


    fun getCurrentAdProvider(): AdProvider {
        return adProviderQueue[currentAdProviderIndex]
    }

    /**
     * Unregisters itself on the first connected event and reloads only if ads may still be
     * requested.
     */
    val onConnectionChange: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (NetworkMonitor.isConnected()) {
                NetworkMonitor.events.remove(this)
                if (YoModel.ad.canRequestAds) load()
            }
        }
    }

    /**
     * Records whether onConnectionChange is registered, so load and dispose unregister it only
     * when needed.
     */
    var isWaitingForConnectionToLoad: Boolean = false


    fun dispose() {
        log("dispose")
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        onRewarded.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.events.remove(onConnectionChange)
        }

        autoRepeaterToLoad.setEnabled(false)
    }

    fun load() {
        // check throws IllegalStateException when ads may not be requested or a load is already
        // running.
        check(YoModel.ad.canRequestAds)
        check(!this.isLoading) { "Attempt to load while loading" }

        if (this.isWaitingForConnectionToLoad) {
            this.isWaitingForConnectionToLoad = false
            NetworkMonitor.events.remove(this.onConnectionChange)
        }

        // Any pending automatic retry is cancelled because a load is starting now.
        this.autoRepeaterToLoad.setEnabled(false)

        this.isLoading = true

        val adProvider  = getCurrentAdProvider()
        adProvider.loadRewardedAd(YoModel.ad.resolveUnitId(adProvider.id, id), adLoadCallback)
    }


    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    /**
     * Called by the repeater; load in turn disables the repeater until the next qualifying
     * failure.
     */
    private fun autoRepeatLoad() {
        Log.debug("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=" + autoRepeaterToLoad.counter)
        load()
    }

    protected fun log(message: String) {
        // Nothing is logged unless DebugFlags.enabled is set.
        if (!DebugFlags.enabled) return
        Log.debugWithTag(LOG_TAG, message)
    }

    val isLoaded: Boolean get() = this.rewardedAd != null

    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }
}
