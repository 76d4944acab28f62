/*
 * Wraps one interstitial ad for the given id; the ad is created lazily from the primary
 * advertising and wired to an internal listener. load() sets wasLoaded and starts loading when no
 * ad is ready. The listener reports the result on onLoadFinish, with null for success or an
 * AdError carrying the code for failure. After a close, it dispatches onClosed and loads again.
 * isLoaded and isLoading only read the interstitial once wasLoaded is set.
 */
package yo.lib.mp.model.ad

import advertising.AdError
import advertising.AdListener
import advertising.Interstitial
import core.DebugFlags
import core.Log
import rs.lib.mp.event.MotionSignal

open class InterstitialOwner (private val id: String) {
    private var isDisposing = false
    private var isReady = false

    protected var wasLoaded = false
    var onLoadFinish: MotionSignal<AdError?> = MotionSignal()
    var onClosed: MotionSignal<Any?> = MotionSignal()

    protected val interstitial: Interstitial by lazy {
        val primaryAdvertising = checkNotNull(YoAdvertisingAccess.getPrimaryAdvertising())
        val result = primaryAdvertising.createInterstitial(id)
        result.setListener(adListener)
        result
    }


    /**
     * Success is not dispatched once disposing, while failures are always dispatched.
     */
    private val adListener = object : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            Log.trace(DebugFlags.traceAds, "Admob.interstitial.onAdLoaded()")
            if (isDisposing) return
            onLoadFinish.dispatch(null)
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            Log.warning("Admob.interstitial.onAdFailedToLoad()")
            onLoadFinish.dispatch(AdError().also { it.code = errorCode })
        }

        // Clears readiness, notifies, then starts the next load; load() does nothing further after
        // dispose().
        override fun onAdClosed() {
            isReady = false
            onClosed.dispatch(null)
            load()
        }
        override fun onAdImpression() {}

    }

    fun dispose() {
        isDisposing = true
        // Detaches the listener only when load() has run, so the interstitial is not created just
        // for this.
        if (wasLoaded) {
            interstitial.setListener(null)
        }
    }

    val isLoaded: Boolean
        get() {
            return if (wasLoaded) interstitial.isAdReady
            else false
        }

    val isLoading: Boolean
        get() {
            return if (wasLoaded) interstitial.isAdLoading
            else false
        }

    fun load() {
        wasLoaded = true
        if (!isDisposing) {
            val primaryAdvertising = checkNotNull(YoAdvertisingAccess.getPrimaryAdvertising())

            val context = interstitial
            // A ready ad is not started loading again, so repeated load() calls are harmless.
            if (!context.isAdReady) {
                context.onStart()
            }
        }

    }

    companion object {
        private const val LOCATION_ACCURACY_IN_METERS = 1000f
    }
}
