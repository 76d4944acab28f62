/*
 * Loads a native splash ad for its owner as a task, optionally bounded by a one-shot timeout
 * timer. doStart arms the timer when timeoutMs is nonzero, then asks the owner's current provider
 * to load a native ad under the resolved unit id, or finishes at once when an unshown ad is
 * already held. A failed request ends the task with an AdLoadError carrying the provider's code,
 * and a timer tick ends it with a timeout error. doFinish detaches and stops the timer, and clicks
 * and closes are passed to the owner.
 */
package yo.lib.mp.model.ad

import ads.AdListener
import ads.AdLoader
import core.Log
import i18n.Localizer
import rs.lib.mp.RsError
import ads.AdLoadError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.services.AnalyticsFacade
import app.time.GuideTimer
import yo.lib.mp.model.YoModel

class NativeSplashAdLoadTask(internal val owner: NativeSplashAdOwner): Task2() {
    private var adLoader: AdLoader? = null
    @JvmField
    var timeoutMs: Long = 0
    private lateinit var timeoutTimer: GuideTimer
    private val timeoutTick = object : ObjectEventListener<GuideTimer> {
        override fun onEvent(value: GuideTimer) {
            errorFinish(RsError("timeout", Localizer.translate("Error")))
            AnalyticsFacade.logEvent("post_splash_interstitial_load", hashMapOf("result" to "timeout"))
        }
    }
    private var adListener = object : AdListener() {
        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }

        /**
         * [onAdFailedToLoad] method is called when an ad request failed.
         */
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            // Late callbacks, such as one arriving after the timeout already finished the task,
            // are ignored so the task never finishes twice.
            if (isCancelled) {
                return
            }
            if (isFinished) {
                return
            }
            Log.error("Admob.native.onAdFailedToLoad(), errorCode=" + errorCode)
            errorFinish(AdLoadError(errorCode))
        }
    }

    override fun doStart() {
        Log.debug("NativeSplashAdLoadTask.doStart()")
        if (timeoutMs != 0L) {
            val timeoutTimer = GuideTimer(timeoutMs, 1)
            this.timeoutTimer = timeoutTimer
            timeoutTimer.onTick.add(timeoutTick)
            timeoutTimer.start()
        }
        // A new request is made when no ad is held or the held one was already shown; otherwise
        // the held ad is reused and the task succeeds immediately.
        if (!owner.isLoaded || owner.wasShown) {
            val adProvider = owner.getCurrentAdProvider()
            val adContext = owner.context
            val adUnitId = owner.id
            // Returns without finishing: completion comes later from a callback, the timeout tick,
            // or whatever code calls done once the ad arrives.
            adProvider.loadNativeAd(adContext, YoModel.ad.resolveUnitId(adProvider.id, adUnitId), adListener)
            return
        }
        done()
    }

    override fun doCancel() {
    }

    override fun doFinish(e: TaskEvent) {
        Log.debug("NativeSplashAdLoadTask.doFinish()")
        // Same test as in doStart, so the lateinit timer is touched only when it was actually
        // created.
        if (this.timeoutMs != 0L) {
            timeoutTimer.onTick.remove(timeoutTick)
            timeoutTimer.stop()
        }
    }
}
