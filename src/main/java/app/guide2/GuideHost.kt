/*
 * Picks which guide to show at startup and holds the one guide that is running. startFirstGuide2()
 * may run only once; it calls startNextGuide(), which walks an ordered list of conditions and
 * starts the first due guide through startGuide2(), ending any running guide first. Some guides
 * carry finishedEvent listeners that continue the chain: location search leads to the swipe
 * tutorial, which leads to showStartupGuide(). Guides remove themselves through clearGuide() when
 * they finish, and subclasses supply the due checks and the startup and fallback steps.
 */
package app.guide2

import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import time.TimeUtils
import build.BuildFlags
import math.MathUtils2
import core.Log
import window.AppWindow
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

abstract class GuideHost(private val window: AppWindow) {
    private var guide: GuideBase? = null
    private var stopped: Boolean = false
    private var firstGuideStarted: Boolean = false
    private var inspector_guide_launched: Boolean = false
    /**
     * Once location search ends on its own, the swipe tutorial follows unless tutorials are
     * disabled or already complete. An end on request (finishPending) stops the chain here.
     */
    private val firstGuideListener = ObjectEventListener<Any?> {
        val guide = it as GuideBase
        val timedOut = guide.finishPending
        guide.dispose()
        if (timedOut) return@ObjectEventListener
        if (!BuildFlags.isTutorialDisabled() && !GeneralOptions.isTutorialComplete) {
            Log.info("Initial TimeSwipeGuide()")
            val g = SwipeTutorialGuide(this)
            g.launchRequested = true
            g.finishedEvent.addListener(swipeGuideListener)
            startGuide2(g)
        }
    }
    private val swipeGuideListener = ObjectEventListener<Any?> {
        val guide = it as GuideBase
        val timedOut = guide.finishPending
        guide.dispose()
        if (timedOut) return@ObjectEventListener
        showStartupGuide()
    }
    /**
     * Reads the host's guide field, not the event argument, and only logs when that field is null.
     * Otherwise it disposes and clears the guide and, unless the end was requested, falls back to
     * showGuideFallback().
     */
    private val inspectorGuideListener = ObjectEventListener<Any?> {
        val guide = guide
        if (guide == null) {
            Log.log("Inspector tutorial was interrupted")
            return@ObjectEventListener
        }
        val finishPending = guide.finishPending
        guide.dispose()
        this@GuideHost.guide = null
        if (finishPending) return@ObjectEventListener
        showGuideFallback()
    }

    /**
     * Returns false only when the whole feature list finds nothing to show. Every other path
     * returns true, including the exit for disabled tutorials, which starts nothing.
     */
    private fun startNextGuide(): Boolean {
        val model = YoModel
        // When there is no fixed home location, location search comes before everything else.
        if (model.locationManager.getFixedHomeId() == null) {
            val guide = LocationSearchGuide(this)
            guide.finishedEvent.addListener(firstGuideListener)
            startGuide2(guide)
            return true
        }
        if (BuildFlags.isTutorialDisabled()) return true

        // start screen tutorial
        val screenSwipeNDaysRequired = 60
        val now = TimeUtils.now()
        var isScreenSwipeReminder = false
        val last = GeneralOptions.screenSwipeLastUseTimestamp
        val isScreenSwipeLastUseTimestampIsUnset = TimeUtils.isUnset(last)
        // The reminder is considered only when swipe was never used or was last used more than 60
        // days ago (60 × 86,400,000 ms = 5,184,000,000 ms). Each check that is not yet due
        // advances the remind counter.
        if (isScreenSwipeLastUseTimestampIsUnset || now - last > 86400000L * screenSwipeNDaysRequired) {
            isScreenSwipeReminder = MathUtils2.isRemindDue(GeneralOptions.screenSwipeGuideRemindCounter)
            if (!isScreenSwipeReminder) {
                GeneralOptions.screenSwipeGuideRemindCounter = GeneralOptions.screenSwipeGuideRemindCounter + 1
            }
        }
        // With the tutorial complete and no reminder due, feature guides are tried in this fixed
        // order and the first match wins. Otherwise the swipe tutorial below runs.
        if (GeneralOptions.isTutorialComplete && !isScreenSwipeReminder) {
            if (!UiOptions.hud.isVisible && !GeneralOptions.isTutorialSwipeDownComplete) {
                val g = HudSwipeGuide(this)
                g.setHudIndex(1)
                g.launchRequested = true
                startGuide2(g)
                return true
            }
            if (!GeneralOptions.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
                startInspectorGuide()
                return true
            }
            if (isInspectorGuideDue()) return true
            val location = LocationInfoCache.get(model.locationManager.resolveHomeId())
            if (location.isNotableDate(TimeUtils.getLocalTime(location.timeZone), 4) && GeneralOptions.haveFun.isEnabled
                && !EggHuntOptions.isWelcomeSeen
            ) {
                val g = EggHuntTutorial(this)
                startGuide2(g)
                return true
            }
            if (RadarButtonGuide.shouldShow()) {
                val g = RadarButtonGuide(this)
                startGuide2(g)
                return true
            }
            if (LandscapeDiscoveryGuide.shouldShow()) {
                val g = LandscapeDiscoveryGuide(this)
                startGuide2(g)
                return true
            }
            if (isHomeGuideDue()) return true
            if (HudSwipeGuide.shouldShow()) {
                val g = HudSwipeGuide(this)
                startGuide2(g)
                return true
            }
            val psiDisplayTimestamp = AdsSettings.INSTANCE.psiDisplayTimestamp
            // Counts as recent when psiDisplayTimestamp is set and is less than 60,000 ms (one
            // minute) old; the rate dialog is then skipped.
            val isPsiRecent = !TimeUtils.isUnset(psiDisplayTimestamp) && now - psiDisplayTimestamp < 60000
            if (YoModel.isRateAvailable && GeneralOptions.isRateRequired && YoModel.isFree && GeneralSettings.activitySessionCount >= 15 &&
                !isPsiRecent
            ) {
                val g = SingleInstanceGuide(this)
                startGuide2(g)
                return true
            }
            // A secondary promo it started ends the chain here, as the checks above do.
            if (isRateGuideDue()) return true
            if (model.licenseManager.isSaleMode() && model.licenseManager.isFree() && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                val now2 = TimeUtils.now()
                // reset counter every 30 days
                val lastSaleDate = TimeUtils.parseMillis(GeneralOptions.lastSaleDate)
                // A reset sets the next launch count to 0, so the sale dialog shows in the same
                // call whatever the session count. A stored -1 keeps it from showing.
                if (TimeUtils.isUnset(lastSaleDate) || lastSaleDate + 2592000000L < now2) {
                    GeneralOptions.lastSaleDate = TimeUtils.format(now2)
                    GeneralOptions.setNextOfferLaunchCount("sale", 0)
                    GeneralOptions.setOfferLaunchDelta("sale", 4)
                }
                val next = GeneralOptions.getNextOfferLaunchCount("sale")
                if (next != -1L && GeneralSettings.activitySessionCount >= next) {
                    val g = SaleDialog(this)
                    startGuide2(g)
                    return true
                }
            }
            if (ReportWeatherGuide.shouldShow()) {
                val g = ReportWeatherGuide(this)
                startGuide2(g)
                return true
            }
            return false
        }

        // Reached when the tutorial is incomplete or a screen-swipe reminder is due; in the
        // reminder case an analytics event is also logged.
        Log.info("First TimeSwipeGuide()")
        if (isScreenSwipeReminder) {
            AnalyticsFacade.logEvent("screen_swipe_reminder", null)
        }
        val g = SwipeTutorialGuide(this)
        g.setSwipeReminder(isScreenSwipeReminder)
        g.finishedEvent.addListener(swipeGuideListener)
        startGuide2(g)
        return true
    }

    protected abstract fun isRateGuideDue(): Boolean

    protected abstract fun isHomeGuideDue(): Boolean

    protected open fun showGuideFallback() {
        if (LandscapeDiscoveryGuide.shouldShow()) {
            val g = LandscapeDiscoveryGuide(this)
            startGuide2(g)
        }
    }

    protected abstract fun isInspectorGuideDue(): Boolean

    protected abstract fun showStartupGuide()

    /**
     * Disposing an active guide finishes it on request, so its listeners see finishPending and
     * start nothing.
     */
    fun stop() {
        stopped = true
        guide?.dispose()
        guide = null
    }

    fun getGuide(): GuideBase? = guide

    val currentGuide: GuideBase?
        get() = guide

    fun setGuide(guide: GuideBase?) {
        this.guide = guide
    }

    fun getWindow(): AppWindow {
        return window
    }

    /**
     * The identity check keeps a guide that finishes late from clearing a newer one.
     */
    fun clearGuide(guide: GuideBase) {
        if (this.guide !== guide) return
        this.guide = null
    }

    /**
     * Throws IllegalStateException on any second call.
     */
    fun startFirstGuide2(){
        if (firstGuideStarted) {
            throw IllegalStateException("startFirstGuide() called for the second time")
        }
        firstGuideStarted = true
        YoModel.ad.consentController
        if (YoModel.isFree) {
            BuildFlags.isServiceAvailable()
        }

        startNextGuide()
    }

    /**
     * The running guide is finished on request before the swap, so its chained listeners see
     * finishPending and stop. Its clearGuide() runs before the field takes the new guide.
     */
    fun startGuide2(guide: GuideBase) {
        Log.debug("GuideController", "startGuide: " + guide)
        if (this.guide != null) {
            Log.log("startGuide(), currentGuide is not null, value=" + this.guide + ", cancelled")
            this.guide!!.requestFinish()
        }
        this.guide = guide
        guide.start()
    }

    /**
     * Runs at most once per host; a repeat call only records an exception.
     */
    protected fun startInspectorGuide() {
        if (inspector_guide_launched) {
            CrashlyticsFacade.recordException(IllegalStateException("Inspector tutorial was already started"))
            return
        }
        inspector_guide_launched = true
        val inspectorGuide2 = SingletonGuide(this)
        inspectorGuide2.finishedEvent.addListener(inspectorGuideListener)
        startGuide2(inspectorGuide2)
    }

    /**
     * Starts the HUD swipe guide at index 1 unless a HudSwipeGuide is already current.
     */
    fun ensureOverviewGuide() {
        val guide = guide
        if (guide is HudSwipeGuide) return
        val g = HudSwipeGuide(this)
        g.setHudIndex(1)
        g.launchRequested = true
        startGuide2(g)
    }

}
