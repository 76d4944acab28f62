/*
 * Drives one ad banner through its lifecycle, leaving all view work to a subclass through the
 * abstract do* hooks. start() picks the starting provider from the one that last loaded,
 * subscribes to screen on/off, and then runs updateBanner, updateStub and updatePause. updatePause
 * moves between pause() and resume() based on window and screen state; resume() attaches the
 * license, remote config and location listeners, and pause() removes them. The subclass reports
 * results through adLoaded() and adFailedToLoad(): a failure moves to the next provider in
 * adProviderQueue, and once the rotation returns to startAdProviderIndex, loadRepeater takes over
 * the retries. dispose() unsubscribes and removes or keeps the banner.
 */
package yo.lib.mp.model.ad

import advertising.AdBanner
import ads.network.AdProvider
import advertising.AdSize
import advertising.ConsentController
import core.DebugFlags
import core.Log
import core.MpContext
import core.Platform
import core.Repeater
import app.services.CrashlyticsFacade
import i18n.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import screen.AndroidLandscapesScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

abstract class BannerController(private val mpContext: MpContext) {
    var currentAdProviderIndex = 0
    /**
     * Only real changes reach doStubVisibleChange, so pause() can assign true repeatedly without
     * calling the hook again.
     */
    private var isStubVisible = false
        set(value) {
            if (field == value) return
            field = value
            doStubVisibleChange(value)
        }
    /**
     * Unlike isWindowStopped, this setter does not check isRunning, so dispose() setting it to
     * true still reaches updatePause and pauses a resumed banner.
     */
    var isWindowPaused = false
        set(value) {
            if (field == value) return
            field = value
            updatePause()
        }
    private var isPortraitOnly = false
    protected var isDisposing = false
    protected var isLastRequestFailed = false
    protected var isLoaded = false
    protected var isLoading = false
    protected var isReloadPending = false
    protected var isRunning = false
    var startAdProviderIndex = 0
    val onAdClicked = Signal()
    /**
     * Starts true while isWindowStopped also starts true, so the updatePause call from start()
     * returns early. resume() first runs only when the window is no longer stopped or paused and
     * the screen is on.
     */
    var isPaused = true
    var canOpenWindow = true

    /**
     * Ad providers available by the location(!) queue.
     */
    var adProviderQueue: Array<AdProvider> = emptyArray()
    protected var bannerSize: AdSize? = null
        set(value) {
            if (field == value) return
            field = value
        }

    private var isOrientationChanging = false
    /**
     * Each tick loads only when no request is in flight. It is restarted after a successful load
     * and after a full provider rotation fails.
     */
    private val loadRepeater = Repeater {
        if (!isLoading) {
            loadBanner()
        }
    }.apply {
        setDelays(intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200))
    }
    var isVisibleExtra = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updateBanner()
        }
    var isWindowStopped: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updatePause()
        }
    /**
     * While paused, an orientation change only sets isReloadPending. Otherwise the banner and stub
     * are refreshed immediately.
     */
    var isPortraitOrientation: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            if (isPaused) {
                isReloadPending = true
                return
            }
            isOrientationChanging = true
            updateBanner()
            updateStub()
            isOrientationChanging = false
        }

    init {
        // The queue must be non-empty, because currentAdProvider indexes into it and updateBanner
        // reads that provider.
        adProviderQueue = YoModel.ad.composeAdProviderQueue()
    }

    protected var bannerContainerHeight = 0
        set(value) {
            if (field == value) return
            field = value
            doUpdateBannerContainerHeight(value)
        }
    private val onLicenseChange: (Any?) -> Unit = {
        updateBanner()
    }
    private val onRemoteConfigChange: (Any?) -> Unit = {
        updateBanner()
    }
    /**
     * Reacts only while a load is in progress, marking a reload as pending and rerunning
     * updateBanner.
     */
    private val onLocationManagerChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            if (!isLoading) return
            isReloadPending = true
            updateBanner()
        }

    }

    /**
     * True if banner view should be visible by other controller logic (non rendering related).
     */
    val isVisible: Boolean
        get() {
            // For example, when remote config sets hide_landscape_banner and the device is in
            // landscape, this returns false even if ads are enabled.
            if (!isVisibleExtra) return false
            if (!areAdsEnabled) return false
            if (isPortraitOnly && !isPortraitOrientation) return false
            return true
        }

    /**
     * True if ads are allowed by current purchases and license.
     */
    protected val areAdsEnabled: Boolean
        get() {
            val model = YoModel
            // All four conditions must hold: free license, ads available, no no-ads purchase, and
            // not a trial.
            return model.licenseManager.isFree() && YoModel.isAdsAvailable && !model.licenseManager.isNoAdsPurchased() && !model.licenseManager.isTrial()
        }

    val currentAdProvider: AdProvider
        get() = adProviderQueue[currentAdProviderIndex]


    protected abstract fun doGetBanner(): AdBanner

    protected abstract fun doGetWindowWidth(): Int

    protected abstract fun doLoadBanner()

    protected abstract fun doPause()

    protected abstract fun doResume()

    protected abstract fun doUpdateBanner()

    protected abstract fun doStubVisibleChange(visible: Boolean)

    protected abstract fun doUpdateBannerContainerHeight(height: Int)

    protected abstract fun doUpdateStub(title: String, subtitle: String)

    protected abstract fun doDeleteBanner()

    /**
     * Clears both load flags before handing removal to the subclass.
     */
    private fun deleteBanner() {
        isLoading = false
        isLoaded = false
        doDeleteBanner()
    }

    private fun loadBanner() {
        doLoadBanner()
    }

    private fun onConsentGiven(e: ConsentController) {
        reloadBanner()
    }

    internal fun onScreenOff(value: Any?) {
        updatePause()
    }

    internal fun onScreenOn(value: Any?) {
        updatePause()
    }

    /**
     * Shows the stub and detaches the three listeners that resume() attaches, so model changes do
     * not run updateBanner while paused.
     */
    private fun pause() {
        Log.trace(DebugFlags.traceAds, "BannerController.pause()")
        doPause()


        doGetBanner()
        isStubVisible = true
        val model = YoModel
        model.licenseManager.onChange.remove(onLicenseChange)
        YoModel.remoteConfig.onChange.remove(onRemoteConfigChange)

        model.locationManager.onChange.remove(onLocationManagerChange)

    }

    private fun reloadBanner() {
        doGetBanner()
        loadBanner()
    }

    private fun resume() {
        Log.trace(DebugFlags.traceAds, "BannerController.resume()")
        val model = YoModel
        model.locationManager.onChange.addListener(onLocationManagerChange)
        model.licenseManager.onChange.add(onLicenseChange)
        YoModel.remoteConfig.onChange.add(onRemoteConfigChange)

        doGetBanner()
        // The stub stays visible only until a banner has loaded.
        isStubVisible = !isLoaded

        doResume()
        updateBanner()
    }

    private fun updatePause() {
        // For example, a window that is started and not paused, but with the screen off, yields
        // isPause true and calls pause(). Only transitions call pause() or resume().
        val isPause = isWindowPaused || isWindowStopped || !AndroidLandscapesScreen.isScreenOn
        if (isPaused == isPause) return
        isPaused = isPause
        if (isPause) {
            pause()
        } else {
            resume()
        }
    }

    /**
     * If sale mode is on with a 30 percent discount and no introductory subscription has been
     * tried, the title is "Get Full Version" and the subtitle is "Sale! 30% off". If unlocking for
     * people is also possible, the title becomes "Advertising" but the sale subtitle is kept.
     */
    private fun updateStub() {
        var title = Localizer.get("Remove ads")
        val model = YoModel
        val discountPercent = model.licenseManager.discountPercent
        var saleHint = ""
        if (model.licenseManager.isSaleMode() && !YoModel.billingModel.getHasUserTriedIntroductorySubscription()) {
            saleHint = Localizer.format("Sale! {0}% off", discountPercent.toString())
            title = Localizer.get("Get Full Version")
        }
        val isGift = model.licenseManager.getCanUnlockForPeople()
        if (isGift) {
            title = Localizer.get("Advertising")
        }
        doUpdateStub(title, saleHint)
    }

    protected fun adFailedToLoad() {
        if (isDisposing) return
        isLoaded = false
        isLoading = false
        isStubVisible = true
        isLastRequestFailed = true
        // Rotation example with 3 providers and start index 1: if provider 2 fails, the index 3
        // wraps to 0, which differs from 1, so a reload happens immediately. If provider 0 then
        // fails, the index reaches 1, equal to the start, so the rotation stops and loadRepeater
        // retries.
        currentAdProviderIndex++
        if (currentAdProviderIndex > adProviderQueue.size - 1) {
            currentAdProviderIndex = 0
        }
        if (currentAdProviderIndex != startAdProviderIndex) {
            reloadBanner()
            return
        }
        loadRepeater.restart()

    }

    /**
     * Records the provider that succeeded so the next start() begins with it.
     */
    protected fun adLoaded() {
        if (isDisposing) return
        isLoaded = true
        isLoading = false
        loadRepeater.restart()

        val adProvider = currentAdProvider
        GeneralSettings.setLastGoodBannerProviderId(adProvider.id)
    }

    fun dispose() {
        // Set before the isRunning check, so later load callbacks are ignored even if start()
        // never ran.
        isDisposing = true
        if (!isRunning) return
        isRunning = false

        val model = YoModel
        val consentController = model.ad.consentController
        AndroidLandscapesScreen.onScreenOn.remove(::onScreenOn)
        AndroidLandscapesScreen.onScreenOff.remove(::onScreenOff)
        loadRepeater.cancel()

        // A banner still loading is deleted, which clears the load flags. A loaded or idle banner
        // is only fetched through doGetBanner.
        if (!isLoading) {
            doGetBanner()
        } else {
            deleteBanner()
        }
        isWindowPaused = true
    }

    protected fun getAdaptiveBannerSize(): AdSize {
        // A zero width is reported but still passed on to the provider.
        if (doGetWindowWidth() == 0) {
            CrashlyticsFacade.report(IllegalStateException("windowWidth is 0"))
        }

        return currentAdProvider.getAdaptiveBannerSize(doGetWindowWidth())
    }

    fun start() {
        isRunning = true

        val s = adProviderQueue.joinToString(",") { it.id }
        // When the queue's id list differs from the stored one (for example "a,b" stored and
        // "a,b,c" now), the remembered good provider is cleared and both indices keep their
        // current values.
        if (GeneralSettings.getLastBannerProviders() != s) {
            GeneralSettings.setLastBannerProviders(s)
            GeneralSettings.setLastGoodBannerProviderId(null)
        }

        val lastGoodId = GeneralSettings.getLastGoodBannerProviderId()
        // Resume from the provider that loaded last time, searching from the end of the queue
        for (i in adProviderQueue.size - 1 downTo 0) {
            val adProvider = adProviderQueue[i]
            if (adProvider.id == lastGoodId) {
                startAdProviderIndex = i
                currentAdProviderIndex = i
                break
            }
        }

        val model = YoModel
        val consentController = model.ad.consentController
        AndroidLandscapesScreen.onScreenOn.add(::onScreenOn)
        AndroidLandscapesScreen.onScreenOff.add(::onScreenOff)

        updateBanner()
        updateStub()
        updatePause()
    }

    fun updateBanner() {
        val threadController = Platform.getThreadController()
        // Must run on the thread the platform thread controller expects.
        threadController.checkThread()
        isPortraitOnly = YoModel.remoteConfig.getBoolean("hide_landscape_banner")

        doUpdateBanner()
        // The size is computed after doUpdateBanner, so the hook still sees the previous
        // bannerSize.
        bannerSize = currentAdProvider.getAdaptiveBannerSize(doGetWindowWidth())
    }

    companion object {
        const val BANNER_ID = 1
        const val TRACE = false
    }
}
