/*
 * Connects an Android fragment and its GL view to the shared AppWindow logic: it handles startup
 * after preload, ads, trial countdowns, back handling, rendering pause and resume, and teardown.
 * Work that touches the scene or GL objects is posted to glThreadController, and results that
 * reach the UI or callers are posted back through Platform.mainThread(). Scenario, tutorial and
 * popup-ad controllers are created on first use and cached, and only controllers that exist are
 * released in onDisposed. Listeners added on the app-lifecycle and license signals are stored in
 * fields so that onDisposed can remove the same instances. Subclasses must assign fragment and
 * supply popup display, permission requests and orientation handling.
 */
package app.host2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.ads.BannerAdController
import app.guide.GuideLinkRequest
import app.guide.MainPromoController
import app.guide2.GuideHost
import app.host.PermissionMode
import app.host.StoragePermissionWizard
import app.host3.Host
import app.locale.ShotController
import app.main.IntentParser
import app.main.MainFragment
import app.main.NotificationExtras
import app.services.CrashlyticsFacade
import window.AppWindow
import appwindow.ContentController
import appwindow.NativeUi
import window.PreloadTask
import app.host2.PreloadTask as AndroidPreloadTask
import app.bitmap.BitmapCache
import i18n.Localizer
import landscape.storage.PermissionCallback
import landscapecontext.LandscapeContext
import core.DebugFlags
import core.HostTask
import core.Log
import core.Platform
import app.providers.ProviderRegistrar
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import scenario.ScenarioController
import yo.lib.mp.model.options.SoundOptions
import time.TimeUtils
import dratalia.MoveLandscapesToPermittedStorageTask
import yo.activity.MainActivity
import yo.app.AuthorWizardHandler
import yo.app.view.AndroidGlView
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

/**
 * clientItem goes to AppWindow and comes back from getRenderContext; context starts activities and
 * builds the banner, and androidView hosts the banner.
 */
abstract class AndroidHostController(val context: Context, val androidView: View, clientItem: String) :
    AppWindow(clientItem) {
    lateinit var container: ViewGroup
    /**
     * Set from outside; doAfterPreload shows a splash or interstitial only while this is true, and
     * showSplashOrInterstitial clears it, so each request leads to at most one display.
     */
    var splashAdPending = false
    /**
     * Several methods act only when this is a MainFragment, and createNativePopupAdController and
     * saveLandscapeFromDialog cast it without a check.
     */
    lateinit var fragment: Fragment
        protected set
    /**
     * Set once by onHostLoaded, together with dispatching hostLoadedEvent.
     */
    private var hostLoaded = false
    val hostLoadedEvent = Signal()
    private var menuControllerRef: ScenarioController? = null
    private var tutorialControllerRef: ShotController? = null
    private val disposeEvent2 = Signal()
    /**
     * Casts the inherited glView so that the Android surfaceView and contentView can be reached.
     */
    val glView2: AndroidGlView
        get() = super.glView as AndroidGlView

    /**
     * Created on first read and cached in tutorialControllerRef, so every later read returns that
     * same instance.
     */
    val tutorialController: ShotController
        get() {
            var tutorialControllerOrNull = tutorialControllerRef
            if (tutorialControllerOrNull == null) {
                tutorialControllerOrNull = ShotController(this)
                tutorialControllerRef = tutorialControllerOrNull
            }
            return tutorialControllerOrNull
        }

    val scenarioController: ScenarioController
        get() {
            // The local shadows the field, so the new controller has to be stored through
            // this.menuControllerRef.
            var menuControllerRef = menuControllerRef
            if (menuControllerRef == null) {
                menuControllerRef = ScenarioController(this)
                this.menuControllerRef = menuControllerRef
            }
            return menuControllerRef
        }

    private var guideOverlay: BannerAdController? = null

    private var popupAdControllerRef: PopupAdController? = null

    /**
     * Kept as a field because stateChanged.remove in onDisposed needs the very instance that init
     * added.
     */
    private val appStateListener: (Any?) -> Unit = {
        if (Host.appLifecycleCallbacks.isInBackground) onBackground() else onForeground()
    }

    /**
     * Replaces the base nativeUi and savedMomentState before any other work uses them.
     */
    init {
        nativeUi = AuthorWizardHandler(this)
        savedMomentState = IntentParser()
        // A landscape the editor made or changed is offered to be saved to the storage.
        editListener.onDoneSignal.add { uiFactory.checkLandscapeStorage() }
        Host.appLifecycleCallbacks.stateChanged.add(appStateListener)
    }

    /**
     * onDisposed goes through popupAdControllerRef rather than this getter, so disposal never
     * creates a controller only to dispose it.
     */
    private val popupAdController: PopupAdController
        get() {
            var popupAdController = popupAdControllerRef
            if (popupAdController == null) {
                popupAdController = PopupAdController(this)
                popupAdControllerRef = popupAdController
            }
            return popupAdController
        }

    /**
     * The count is read on the calling thread, and the GL thread then applies the value captured
     * at scheduling time.
     */
    private fun scheduleLimitedDaysUpdate() {
        val daysCount = YoModel.licenseManager.limitedDaysCount
        glThreadController.post { applyLimitedDaysCount(this@AndroidHostController, daysCount) }
    }

    private fun applyLimitedDaysCount(that: AndroidHostController, daysCount: Int) {
        // The window can be disposed between posting and running, so the scene model is left alone
        // in that case.
        if (that.isDisposed) return
        that.sceneModel.momentModel.weatherController.setLimitedDaysCount(daysCount)
    }

    /**
     * Checked in order: splash ads turned off in debug options skip, an open guide in state 1
     * skips, and a loaded native splash shows. Otherwise the check looks at the buy-unlimited
     * cooldown.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) {
            return true
        }
        if (state == 1 && guideHost.currentGuide != null) {
            return true
        }
        val splashAdProvider = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        if (splashAdProvider.isLoaded) {
            return false
        }
        val buyUnlimitedMs = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
        val expirationSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
        // Skips while the buy-unlimited timestamp is younger than the remote timeout; for example,
        // a stamp at 1,000,000 ms with a 600 s timeout skips until now passes 1,600,000 ms.
        if (!TimeUtils.isUnset(buyUnlimitedMs) && TimeUtils.now() < buyUnlimitedMs + expirationSec * 1000) {
            return true
        }
        return false
    }

    /**
     * Empty callback handed to the ad dialogs, so nothing follows when they close.
     */
    private val openDialogAction: () -> Unit = {}
    /**
     * A single listener instance that is added to every storage wizard opened from the save
     * dialog.
     */
    private val wizardListener = WizardFinishedListener()

    override fun doAfterPreload() {
        Platform.mainThread().assertThread()
        // Volume is applied only in state 2.
        if (state == 2) {
            val volume = SoundOptions.volume
            soundManager.setVolume(volume)
        }
        scheduleLimitedDaysUpdate()
        // Removed again in onDisposed; each license change reapplies the limited days and redraws
        // through runScheduledRefresh.
        YoModel.licenseManager.onChange.add(licenseChangeHandler)
        refreshWeatherIfNeeded()
        val options = GeneralOptions
        // Each upgrade runs only for installs below its installVersionCode threshold, and only
        // once, because the flag is set and saved before the digests are discarded; an install
        // matching both thresholds discards them twice.
        if (options.installVersionCode < 461 && !options.werePhotoLandscapesUpgradedForYoWindow_2_4) {
            options.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
            YoModel.options.apply()
            discardAllDigests()
        }
        if (options.installVersionCode < 535 && !options.wereRegionsUpgradedForYoWindow_2_7) {
            Log.i("Upgrading regions")
            options.wereRegionsUpgradedForYoWindow_2_7 = true
            YoModel.options.apply()
            discardAllDigests()
        }
        if (state == 1 && !DebugOptions.isSplashAdsDisabled) {
            popupAdController.start()
        }
        // The splash needs a pending request and a window that is neither stopped nor paused, and
        // shouldSkipSplashAd must agree.
        if (splashAdPending && !isStopped && !isPaused && !shouldSkipSplashAd()) {
            showSplashOrInterstitial()
        }
        // Dispatched after settings, upgrades and ads have been handled, so listeners see them
        // applied.
        onStarted.dispatch()
        if (DebugFlags.isDebug && DebugFlags.isShotMode) {
            tutorialController.showDisasterShot()
        }
    }

    /**
     * The display timestamp is written first, and isPsiDisplayExpired measures from it. With no
     * native splash loaded and canUnlockForPeople false, the interstitial is shown and the
     * buy-unlimited stamp starts the cooldown that shouldSkipSplashAd checks; when neither case
     * applies, only the timestamp changes.
     */
    private fun showSplashOrInterstitial() {
        val adsSettings = AdsSettings.INSTANCE
        adsSettings.timestampPsiDisplay()
        splashAdPending = false
        if (YoModel.ad.nativeSplashOwner.isLoaded) {
            requireNativePopupAdController().openDialog(openDialogAction)
        } else if (!YoModel.licenseManager.canUnlockForPeople) {
            popupAdController.showYoInterstitial { invokeCallback(openDialogAction) }
            adsSettings.timestampPsiBuyUnlimited()
        }
    }

    private fun invokeCallback(callback: () -> Unit) {
        callback.invoke()
    }

    /**
     * Three stages, each calling callback once: the game controller may consume the back press,
     * edit-landscape mode returns its controller's answer, and otherwise queryPurchaseState runs
     * on the GL thread. The first two answer synchronously, the last one later on the main thread.
     */
    fun handleBackAction(callback: (Boolean) -> Unit) {
        Platform.mainThread().assertThread()
        if (isServicesInitialized && gameController.handleBack()) {
            callback.invoke(true)
            return
        }
        if (windowMode == AppWindow.WindowMode.EDIT_LANDSCAPE) {
            callback.invoke(editLandscapeController.onBackAction())
            return
        }
        glThreadController.post { queryPurchaseState(callback) }
    }

    private fun queryPurchaseState(callback: (Boolean) -> Unit) {
        // Runs on the GL thread. An active touch transform is reset and counts as handled (true);
        // otherwise the back press is reported as not handled (false).
        val touchControl = glView.screen.landscapeNest.controller
        if (touchControl.transformActive) {
            touchControl.resetTransform()
            Platform.mainThread().post {
                invokeTrue(callback)
            }
            return
        }
        Platform.mainThread().post {
            invokeFalse(callback)
        }
    }

    private fun invokeTrue(callback: (Boolean) -> Unit) {
        callback.invoke(true)
    }

    private fun invokeFalse(callback: (Boolean) -> Unit) {
        callback.invoke(false)
    }

    override fun onDisposed() {
        if (logEnabled) {
            Log.i("YoWindow.dispose(), this=$this")
        }
        // Resources are released on every disposal, before the superclass disposal runs.
        run {
            // The scene model and glView2 are disposed only when GL is active, and sound only when
            // it is enabled, so objects that were never set up are not touched.
            if (isGlActive) {
                sceneModel.dispose()
            }
            guideOverlay?.release()
            guideOverlay = null
            // The references are cleared after disposal, so a later call finds no controller to
            // reuse.
            popupAdControllerRef?.dispose()
            popupAdControllerRef = null
            nativePopupAdController?.dispose()
            nativePopupAdController = null
            stage?.dispose()
            stage = null
            YoModel.licenseManager.onChange.remove(licenseChangeHandler)
            if (isGlActive) {
                glView2.dispose()
            }
            if (isSoundEnabled) {
                soundManager.dispose()
            }
            // The leak check is posted for later so that disposals still queued can finish before
            // BitmapCache is inspected.
            scheduleDisposeCheck()
        }
        // Removed last, just before the base disposal, so lifecycle changes stop reaching this
        // window.
        Host.appLifecycleCallbacks.stateChanged.remove(appStateListener)
        super.onDisposed()
    }

    private fun scheduleDisposeCheck() {
        Platform.mainThread().postLater {
            checkBitmapLeaks()
        }
    }

    // Reports bitmaps still held once no session is active any more
    private fun checkBitmapLeaks() {
        // Runs only in debug builds and only when no session is active, so bitmaps that a live
        // session still holds are not reported.
        if (DebugFlags.isDebug && !Host.shared.hasActiveSessions() && BitmapCache.hasItems()) {
            val items = """
        BitmapManager...
        ${BitmapCache.dumpItems()}
        """.trimIndent()
            Log.i(items)
            // The dump is attached to the crash reporter as a key before the error is logged.
            CrashlyticsFacade.reporter.setString("items", BitmapCache.dumpItems())
            Log.error("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    /**
     * Discards the server digest of every cached location and then saves the cache once; an empty
     * cache only saves.
     */
    private fun discardAllDigests() {
        Log.i("YoWindow.discardDigestsForAllLocations()...")
        val collection = LocationInfoCache.map
        for (entry in collection.entries) {
            val locationInfo = entry.value
            val location = locationInfo.serverInfo
            Log.i("digest discarded: ${location.id}, ${location.name}")
            location.discardDigest()
        }
        LocationInfoCache.apply()
    }

    private fun forwardEvent(it: LandscapeContext) {
        // Registers providers on each LandscapeContext that the preload task configures.
        ProviderRegistrar.registerProviders(it)
    }

    override fun createPreloadTask() {
        // Stored in preloadTask, which doGlAfterPreload later reads and requires to be non-null.
        val preload: PreloadTask = AndroidPreloadTask(this)
        preload.contextConfigurer = { forwardEvent(it) }
        preloadTask = preload
    }

    override fun isGameRunning(): Boolean {
        // True exactly when the current configuration is portrait; landscape and undefined
        // orientations give false.
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    private fun onLandscapeSelected(landscapeId: String, isRandom: Boolean) {
        // Selections are ignored unless the fragment is a MainFragment.
        if (fragment !is MainFragment) {
            return
        }
        openGuideForLandscape(landscapeId, isRandom)
    }

    private fun openAlarmListLater() {
        // Posted so that the activity starts on the main thread, whichever thread fires the alarm
        // click.
        Platform.mainThread().post {
            startAlarmListActivity(this)
        }
    }

    private fun startAlarmListActivity(that: AndroidHostController) {
        val intent = Intent(that.context, AlarmListActivity::class.java)
        // If AlarmListActivity is already in the task, the activities above it are cleared and it
        // comes to the front instead of a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        that.context.startActivity(intent)
    }

    override fun doStartContent() {
        // The surface resumes before the renderer is unpaused.
        glView2.surfaceView.onResume()
        glView.renderer.setPaused(false)
    }

    override fun doPause() {}

    override fun doStopContent() {
        // The renderer stops at once. The surface view pauses only after the GL thread reaches the
        // posted task, and a disposed window skips that step.
        glView.renderer.setPaused(true)
        glThreadController.post { pauseIfHidden(this@AndroidHostController) }
    }

    private fun pauseIfHidden(that: AndroidHostController) {
        if (that.isDisposed) return
        Platform.mainThread().post {
            pauseGlView(that)
        }
    }

    private fun pauseGlView(that: AndroidHostController) {
        that.glView2.surfaceView.onPause()
    }

    override fun doResume() {
        // An expired grace deadline is cleared here, so refreshes run again; for example, a
        // deadline at 1,300,000 ms still blocks a resume at 1,200,000 but is reset to -1 at
        // 1,400,000.
        if (userEntranceDeadline != -1L) {
            if (TimeUtils.now() > userEntranceDeadline) {
                userEntranceDeadline = -1
            }
        }
        if (isServicesInitialized) {
            refreshWeatherIfNeeded()
        }
    }

    private fun refreshWeatherIfNeeded() {
        // -1 means no notification grace period is active.
        if (userEntranceDeadline != -1L) {
            return
        }
        refreshCurrentWeatherIfStale()
        refreshForecastIfStale()
    }

    private fun refreshCurrentWeatherIfStale() {
        val timeoutMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        // A timeout of -1 from remote config turns this refresh off, and an unset download time
        // leaves nothing to compare.
        if (timeoutMs == -1L) {
            return
        }
        val current = sceneModel.location.weather.current
        val now = TimeUtils.now()
        val time = current.downloadGmt
        if (TimeUtils.isUnset(time)) {
            return
        }
        // Reloads when the data is older than the timeout; for example, a 3,600,000 ms timeout and
        // a download 4,000,000 ms ago trigger a load.
        if (timeoutMs < now - time) {
            current.loadWeatherTask(false, 300000L, false)
        }
    }

    private fun refreshForecastIfStale() {
        val timeoutMs = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeoutMs == -1L) {
            return
        }
        val forecast = sceneModel.location.weather.forecast
        val now = TimeUtils.now()
        // Uses the long-term download time; the same rules apply as for current weather.
        val time = forecast.downloadLongtermGmt
        if (TimeUtils.isUnset(time)) {
            return
        }
        if (timeoutMs < now - time) {
            forecast.loadWeatherTask(false, 300000L, false)
        }
    }

    /**
     * True when no display was ever recorded or when now is past the display time plus the
     * timeout; a display at T with a 86,400 s timeout expires after T + 86,400,000 ms, not at that
     * exact moment.
     */
    fun isPsiDisplayExpired(): Boolean {
        val now = TimeUtils.now()
        val expirationSec = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val displayTime = AdsSettings.INSTANCE.psiDisplayTimestamp
        if (TimeUtils.isUnset(displayTime)) return true
        return now > displayTime + expirationSec * 1000
    }

    override fun handleNativeUiAction(imageSource: NativeUi.Action) {
        // Only a MainFragment can open the gallery or camera; other actions and other fragments
        // are ignored.
        val mainFragment: MainFragment = fragment as? MainFragment ?: return
        if (imageSource == NativeUi.Action.Gallery) {
            mainFragment.openGallery()
        } else if (imageSource == NativeUi.Action.Camera) {
            mainFragment.openCamera()
        }
    }

    override fun createNativePopupAdController(): NativePopupAdController {
        // Requires the fragment to be a MainFragment.
        val mainFragment = fragment as MainFragment
        return AndroidSimpleNativePopupAdController(mainFragment)
    }

    override fun createContentController(): ContentController {
        return AndroidContentController(this)
    }

    /**
     * Called by showBannerAd.
     */
    protected abstract fun showPendingPopup()

    fun notifyDisposed() {
        disposeEvent2.dispatch()
    }

    override fun doRefresh() {
        // Counts down the trial for a premium landscape while the app is on the free license.
        // Refresh does nothing while renderState is 2 or the fragment is not a MainFragment, and
        // the "#random" choice has no trial.
        if (glView.renderState != 2 && fragment is MainFragment) {
            val locationManager = YoModel.locationManager
            val landscapeManager = YoModel.landscapeManager
            val licenseManager = YoModel.licenseManager
            val idn = locationManager.selectedId
            val id0 = landscapeManager.findLandscapeIdForLocationId(idn)
            if (id0 == "#random") {
                return
            }
            val id = YoModel.landscapeManager.resolveLandscapeId(id0)
            val landscapeInfo = LandscapeInfoCollection.getOrNull(id)
            // A missing landscape is recorded with its id on the crash reporter, and the refresh
            // stops there.
            if (landscapeInfo == null) {
                val cs = CrashlyticsFacade.reporter
                cs.setString("landscapeId", id)
                cs.recordException(IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped"))
                return
            }
            // Counts only for a free license and a premium landscape that is not a permitted
            // native one, and only while landscape locking is enabled.
            if (licenseManager.isFree() && landscapeInfo.isPremium && (!landscapeInfo.isNative || !licenseManager.allNativeLandscapesAllowed()) && !DebugOptions.isLandscapesLockingDisabled) {
                // A counter of 0 with a timestamp set means the trial has ended, so no state
                // changes.
                if (landscapeInfo.trialDaysCounter == 0 && !TimeUtils.isUnset(landscapeInfo.trialTimestamp)) {
                    return
                }
                var counter = landscapeInfo.trialDaysCounter
                var notify = false
                // A negative counter is reported and treated as 0.
                if (counter < 0) {
                    CrashlyticsFacade.reporter.recordException(IllegalStateException("trialDaysCounter is negative, fixed"))
                    counter = 0
                }
                val timestamp = landscapeInfo.trialTimestamp
                val now = Platform.currentTime()
                if (TimeUtils.isUnset(timestamp)) {
                    notify = true
                } else {
                    // At most one day is taken per refresh, and only after more than 86,400,000
                    // ms. For example, counter 3 with a stamp 25 hours old becomes 2, the stamp
                    // moves to now, and notify is set unless the trial is rewarded.
                    if (now - timestamp > 86400000L && counter > 0) {
                        counter -= 1
                        landscapeInfo.trialDaysCounter = counter
                        landscapeInfo.trialTimestamp = now
                        notify = counter != 0 && !landscapeInfo.isRewardedTrial
                    }
                }
                // A first visit, or a stamp later than now, restarts the day count from now.
                if (TimeUtils.isUnset(timestamp) || timestamp > now) {
                    landscapeInfo.trialTimestamp = now
                }
                landscapeInfo.trialDaysCounter = counter
                landscapeInfo.apply()
                // Reaching 0 always notifies; a counter going from 1 to 0 opens the guide, and the
                // next refresh then returns early.
                notify = counter == 0 || notify
                Log.i(
                    (if (landscapeInfo.hasManifest) landscapeInfo.manifest.name else "?") +
                            ", oldTimestamp=" + TimeUtils.formatTime(timestamp) +
                            ", trialDaysCounter=" + landscapeInfo.trialDaysCounter + ", notify=" + notify
                )

                if (notify) {
                    // The guide is marked as new when this was the first visit, that is, when no
                    // timestamp existed before.
                    openGuideForLandscape(id, TimeUtils.isUnset(timestamp))
                }
            }
        }
    }

    override fun onLandscapeMissing() {
        // Does nothing if the popup controller was never created.
        popupAdControllerRef?.requestShow()
    }

    fun startGuideOverlay() {
        // A new overlay is made on each call. Outside state 2, when the host is MainActivity, the
        // overlay's extra part stays hidden while the alarm wake lock is held.
        val overlay = BannerAdController(this)
        if (state != 2) {
            if (fragment is MainFragment) {
                val activity = (fragment as MainFragment).requireActivity()
                if (activity is MainActivity) {
                    overlay.setExtraHidden(activity.isAlarmWakeLockHeld())
                }
            }
        }
        overlay.start()
        guideOverlay = overlay
    }

    /** The window's name, which its render thread takes in GL debug mode. */
    fun getRenderContext(): String = clientItem

    /** Starts drawing again after [pauseRendering]. */
    fun resumeRendering() {
        glView.renderer.setPaused(false)
    }

    /** Stops drawing while another screen covers the window. */
    fun pauseRendering() {
        glView.renderer.setPaused(true)
    }

    fun onHostLoaded() {
        if (logEnabled) {
            Log.i("YoWindow.onHostLoaded()")
        }
        hostLoaded = true
        hostLoadedEvent.dispatch()
    }

    fun showBannerAd() {
        showPendingPopup()
    }

    /**
     * requireActivity throws IllegalStateException while the fragment is not attached.
     */
    val activity: Activity
        get() {
            return fragment.requireActivity()
        }

    abstract fun requestPermissionsFor(permissions: Array<String>, callback: PermissionCallback)

    /**
     * Each new intent clears the grace deadline, and a notification intent sets a new one, so
     * entrance weather refreshes wait for NOTIFICATION_ACTION_GRACE_MILLIS.
     */
    fun onNewIntent(intent: Intent) {
        userEntranceDeadline = -1
        if (NotificationExtras.isFirebaseNotification(intent)) {
            userEntranceDeadline = TimeUtils.now() + NOTIFICATION_ACTION_GRACE_MILLIS
        }
    }

    /**
     * Kept as a field so that onDisposed removes the same instance that doAfterPreload added.
     */
    private val licenseChangeHandler: (Any?) -> Unit = { runScheduledRefresh() }

    override fun createBannerController(): BannerController {
        return AndroidBannerController("ca-app-pub-0000000000000000/0000000000", context, androidView)
    }

    override fun createGuideHost(): GuideHost {
        return MainPromoController(this)
    }

    fun showSaveLandscapeDialog() {
        // The texts go through Localizer. Skip has no listener and only dismisses the dialog,
        // while Save starts the storage permission wizard.
        val builder = AlertDialog.Builder(fragment.requireContext())
        val title = Localizer.translate("Would you like to save the landscape?")
        builder.setMessage(Localizer.translate("Keep the landscape even if YoWindow is uninstalled."))
        builder.setTitle(title)
        builder.setNegativeButton(Localizer.translate("Skip"), null)
        builder.setPositiveButton(
            Localizer.translate("Save") + "...",
            DialogInterface.OnClickListener(::saveLandscapeFromDialog)
        )
        val alert = builder.create()
        alert.show()
    }

    private fun saveLandscapeFromDialog(di: DialogInterface, i: Int) {
        // Requires a MainFragment, whose activityResultController carries the permission result
        // back to the wizard.
        val mainFragment = this.fragment as MainFragment
        val launcher = StoragePermissionWizard(fragment, mainFragment.activityResultController)
        launcher.resultEvent.addListener(wizardListener)
        launcher.start(PermissionMode.SAVE_LANDSCAPE)
    }

    override fun doGlAfterPreload() {
        // A missing preload task throws, while a null UI atlas is only logged and reported before
        // setup goes on.
        val preload = preloadTask ?: error("Required value was null.")

        if (preload.uiAtlasTask.uiAtlas == null) {
            Log.error("uiAtlas is null")
            CrashlyticsFacade.reporter.recordException(IllegalStateException("uiAtlas is null"))
        }

        val landscape = preload.landscape
        // A landscape without info stops setup, and the message records its disposed and
        // initialized state.
        if (landscape.landscapeInfoOrNull == null) {
            val message = "landscape.info is null, landscape=${landscape}, landscape.isDisposed()=${landscape.isDisposed}, landscape.isInitialised()=${landscape.isInitialized}"
            throw IllegalStateException(message)
        }

        val ui = glView.screen
        // Connects landscape selection and alarm clicks from the GL screen to this window.
        ui.setOnLandscapeSelected(::onLandscapeSelected)
        ui.onAlarmClick.subscribe(::openAlarmListLater)
    }

    fun scheduleLandscapeLockToggle() {
        // The lock is read and flipped on the GL thread, so the read and the write are not split
        // across threads.
        glThreadController.post {
            toggleLandscapeLock(this@AndroidHostController)
        }
    }

    private fun toggleLandscapeLock(that: AndroidHostController) {
        val orientationLock = that.glView2.screen.landscapeNest.controller
        orientationLock.setLandscapeLocked(!orientationLock.landscapeLocked)
    }

    private fun runScheduledRefresh() {
        // License changes after disposal are ignored. Otherwise the limited days are reapplied and
        // the content view redraws on the GL thread, which checks disposal again.
        if (isDisposed) return
        scheduleRefreshAfterLoad()
    }

    private fun scheduleRefreshAfterLoad() {
        scheduleLimitedDaysUpdate()
        glThreadController.postRunnable(object : HostTask {
            override fun run() {
                if (isDisposed) return
                glView2.contentView.invalidate()
            }
        })
    }

    private fun openGuideForLandscape(landscapeId: String, isNewLandscape: Boolean) {
        // Throws when the landscape id is unknown. guideHost must be the MainPromoController that
        // createGuideHost returns.
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) ?: error("Required value was null.")
        val controller = guideHost as MainPromoController
        val request = GuideLinkRequest(controller, landscapeInfo.id)
        request.isNewLandscape = isNewLandscape
        controller.openGuide(request)
    }

    abstract fun applyOrientation(orientation: Int)

    override fun doAction() {}

    /**
     * True while the fragment of this window is resumed.
     */
    override fun isActiveWindow(): Boolean = fragment.isResumed

    override fun afterLandscapeOrganizer() {}

    /**
     * Wall-clock milliseconds until which entrance weather refreshes are held off; -1 means none.
     */
    private var userEntranceDeadline: Long = -1

    /**
     * onEvent casts every event to a wizard result. Landscapes are moved whenever shouldMove says
     * so, whatever the result code.
     */
    class WizardFinishedListener : ObjectEventListener<Any?> {
        fun onWizardFinished(value: StoragePermissionWizard.Result) {
            Log.i("Wizard finished, result=" + value.code)
            if (MoveLandscapesToPermittedStorageTask.shouldMove()) {
                MoveLandscapesToPermittedStorageTask().start()
            }
        }

        override fun onEvent(event: Any?) {
            onWizardFinished((event as StoragePermissionWizard.Result))
        }
    }

    companion object {
        /**
         * 300,000 ms, which is five minutes of grace after a notification intent.
         */
        private const val NOTIFICATION_ACTION_GRACE_MILLIS = 300000L
    }
}
