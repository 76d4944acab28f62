/*
 * Shows a rewarded video ad when one is ready, otherwise waits up to ten seconds for it to load
 * before falling back to an interstitial, and reports the outcome through onFinish. show registers
 * listeners on both ad owners and calls showAd, which either shows at once or starts a one-second
 * GuideTimer and asks the owners to load. The wait ends when the tick count reaches LOAD_WAIT_TIME
 * or when a load event makes an ad available, and onShowAdvertising then picks the video, the
 * interstitial or result 4. Ad close events produce results 1 to 3 and unregister the listeners.
 */
package yo.lib.mp.model.ad

import core.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import app.time.GuideTimer
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel

/**
 * Shows a rewarded video ad, falling back to an interstitial when the video could not be loaded in time.
 */
class RewardedVideoWithFallbackViewModel {
    /**
     * Whole seconds waited, truncated: 3000 ms of ticks gives 3.
     */
    val waitedSeconds: Int
        get() = (waitedTime / 1000).toInt()
    val onShowInterstitial = Signal()
    val onShowRewardedVideo = Signal()
    var onFinish = MotionSignal<RewardedVideoResult>()
    val onAdLoadWaitStarted = MotionSignal<Any?>()
    val onAdLoadWaitTick = MotionSignal<Any?>()
    val onAdLoadWaitFinished = MotionSignal<Any?>()
    val rewardedVideoOwner: RewardedVideoOwner
    val interstitialOwner: InterstitialOwner
    private var waitTimer: GuideTimer? = null
    /**
     * Milliseconds waited, counted as 1000 per timer tick rather than measured; stopTimer resets
     * it to 0.
     */
    private var waitedTime = 0
    /**
     * True from showAd until onShowAdvertising or cancel; it blocks a second showAd and lets load
     * events end the wait only while a show is pending.
     */
    private var isShowing = false
    /**
     * When either testing flag is true, showAd treats the video as not loaded, no load is
     * requested and load events are ignored, so only the timer ends the wait.
     */
    private var isTestingTimer = false
    private var isTestingVideoAdLoadFailed = false
    /**
     * When true, ticks keep counting past LOAD_WAIT_TIME and only a load event ends the wait.
     */
    private var isInfiniteTimer = false

    init {
        val ad: YoAdvertising = YoModel.ad
        rewardedVideoOwner = ad.rewardedVideoOwner
        interstitialOwner = ad.interstitialOwner
    }

    private val onInterstitialClosed = ObjectEventListener { event: Any? ->
        // 3: the interstitial was shown instead of the video
        finish(RewardedVideoResult(3))
    }
    private val onVideoAdRewarded = ObjectEventListener { event: Any? ->
        log("onVideoAdRewarded")
    }
    private val onVideoAdClosed = ObjectEventListener { event: Any? ->
        log("onVideoAdClosed")
        handleVideoAdClosed()
    }
    private val onVideoAdLoaded = ObjectEventListener { event: Any? ->
        log("onVideoAdLoaded")
        onVideoLoadFinished(true)
    }
    private val onVideoAdLoadError = ObjectEventListener { event: Any? ->
        log("onVideoAdLoadError")
        onVideoLoadFinished(false)
    }
    private val onWaitTimerTick = ObjectEventListener { event: GuideTimer ->
        waitedTime += 1000
        log("onWaitTimerTick: ${waitedTime} of ${LOAD_WAIT_TIME}")
        if (!isInfiniteTimer && waitedTime >= LOAD_WAIT_TIME) {
            onWaitFinish()
            return@ObjectEventListener
        }
        doOnWaitTimerTick()
    }

    private fun doOnWaitTimerTick() {
        onAdLoadWaitTick.dispatch(null)
    }

    private fun handleVideoAdClosed() {
        unRegisterListeners()
        // 1: rewarded, 2: closed without reward
        finish(RewardedVideoResult(if (rewardedVideoOwner.isRewarded) 1 else 2))
    }

    private fun log(message: String) {
        Log.logTagged(LOG_TAG, message)
    }

    private fun onShowAdvertising() {
        // Cleared first so a later show can run; the video is preferred over the interstitial,
        // which is preferred over giving up.
        isShowing = false
        val videoLoaded = !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded
        log("onShowAdvertising: videoLoaded=$videoLoaded")
        if (videoLoaded) {
            onShowRewardedVideo.dispatch()
            return
        }
        if (interstitialOwner.isLoaded) {
            onShowInterstitial.dispatch()
            return
        }
        // 4: neither the video nor the interstitial is loaded
        finish(RewardedVideoResult(4))
    }

    /**
     * Ends the wait early when a pending show is waiting on the timer and either the video loaded
     * or, after a video load error, an interstitial is already loaded.
     */
    private fun onVideoLoadFinished(ok: Boolean) {
        if (isTestingTimer) return;
        if (isTestingVideoAdLoadFailed) return;
        if (!isShowing) return;
        val waitTimer: GuideTimer? = waitTimer
        if (waitTimer == null) return;
        // A video load error with no interstitial loaded keeps the timer running, so the fallback
        // is decided at timeout.
        if (ok || interstitialOwner.isLoaded) {
            onWaitFinish()
        }
    }

    private fun onWaitFinish() {
        log("onWaitFinish")
        // Stopping clears waitTimer, so a later showAd starts a fresh wait instead of logging that
        // it is already waiting.
        stopTimer()
        onAdLoadWaitFinished.dispatch(null)
        onShowAdvertising()
    }

    private fun registerListeners() {
        rewardedVideoOwner.onRewarded.add(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.add(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.add(onVideoAdLoaded)
        rewardedVideoOwner.onAdLoadError.add(onVideoAdLoadError)
        interstitialOwner.onClosed.add(onInterstitialClosed)
    }

    /**
     * Stops waiting without a result and leaves the ad listeners registered; dispose removes them.
     */
    fun cancel() {
        stopTimer()
        isShowing = false
    }

    /**
     * Only the wait-started and wait-finished signals are cleared; other signals keep their
     * listeners.
     */
    fun dispose() {
        stopTimer()
        unRegisterListeners()
        onAdLoadWaitStarted.removeAll()
        onAdLoadWaitFinished.removeAll()
    }

    /**
     * Listeners are removed before dispatching, so ad events after the result do not finish again.
     */
    fun finish(result: RewardedVideoResult) {
        unRegisterListeners()
        onFinish.dispatch(result)
    }

    /**
     * The timer starts even when no load is requested, so the wait always ends at timeout at the
     * latest.
     */
    private fun requestAdLoadAndWait() {
        log("requestAdLoadAndWait")
        onAdLoadWaitStarted.dispatch(null)
        startTimer()
        if (!isTestingTimer && !isTestingVideoAdLoadFailed) {
            if (!rewardedVideoOwner.isLoading) {
                rewardedVideoOwner.load()
                // The interstitial is requested only together with a new video request and only
                // when it is neither loading nor loaded.
                if (!interstitialOwner.isLoading && !interstitialOwner.isLoaded) {
                    interstitialOwner.load()
                }
            }
        }
    }

    fun pause() {
        rewardedVideoOwner.pause()
    }

    fun resume() {
        rewardedVideoOwner.resume()
    }

    /**
     * Throws when called while a show is already pending; otherwise shows at once, joins a running
     * wait, or starts a new one.
     */
    private fun showAd() {
        if (isShowing) {
            throw IllegalStateException("Already showing")
        }
        isShowing = true
        val videoLoaded = !isTestingTimer && !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded
        log("showAd: videoLoaded=${videoLoaded}, isLoading=" + rewardedVideoOwner.isLoading)
        if (videoLoaded) {
            onShowAdvertising()
        } else if (waitTimer != null) {
            log("showAd: already waiting...")
        } else {
            requestAdLoadAndWait()
        }
    }

    fun show() {
        // Listeners must be registered before showAd, since showAd can finish synchronously with
        // result 4.
        registerListeners()
        showAd()
    }

    private fun startTimer() {
        log("startTimer")
        // Starting twice is treated as a state error; stopTimer must clear waitTimer first.
        if (waitTimer != null) {
            throw IllegalStateException("waitTimer NOT null")
        }
        waitedTime = 0
        val waitTimer = GuideTimer(LOAD_WAIT_TICK_INTERVAL)
        waitTimer.onEvent.add(onWaitTimerTick)
        waitTimer.start()
        this.waitTimer = waitTimer
    }

    private fun stopTimer() {
        log("stopTimer")
        val waitTimer: GuideTimer? = waitTimer
        if (waitTimer != null) {
            waitTimer.onEvent.remove(onWaitTimerTick)
            waitTimer.stop()
        }
        waitedTime = 0
        this.waitTimer = null
    }

    private fun unRegisterListeners() {
        rewardedVideoOwner.onAdLoadError.remove(onVideoAdLoadError)
        rewardedVideoOwner.onRewarded.remove(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.remove(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.remove(onVideoAdLoaded)
        interstitialOwner.onClosed.remove(onInterstitialClosed)
    }

    class FinishEvent(var result: RewardedVideoResult) : Event("finish")

    class Finish(var result: RewardedVideoResult) : Event("finish")

    companion object {
        const val LOG_TAG = "RewardedAdsController"
        const val LOAD_WAIT_TIME: Long = 10000
        const val LOAD_WAIT_TICK_INTERVAL: Long = 1000

        /**
         * Preloads both ad owners, but only for free-license users when ads may be requested, and
         * skips any owner already loading or loaded.
         */
        fun requestAdOwnersToLoad() {
            if (!YoModel.licenseManager.isFree()) {
                return
            }
            val ad: YoAdvertising = YoModel.ad
            if (!ad.canRequestAds) {
                return
            }
            val rewardedOwner = ad.rewardedVideoOwner
            if (!rewardedOwner.isLoading && !rewardedOwner.isLoaded) {
                rewardedOwner.load()
            }

            val interstitialOwner = ad.interstitialOwner
            if (!interstitialOwner.isLoading && !interstitialOwner.isLoaded) {
                interstitialOwner.load()
            }
        }
    }
}
