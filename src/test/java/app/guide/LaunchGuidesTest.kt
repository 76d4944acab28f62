package app.guide

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.guide2.LandscapeDiscoveryGuide
import app.guide2.LocationSearchGuide
import app.guide2.OpenAnyLandscapeTutorial
import app.guide2.PhotoLandscapeDialog
import app.guide2.SberPublishGuide
import app.guide2.SingletonGuide
import app.guide2.SwipeTutorialGuide
import app.host3.Host
import app.main.MainFragment
import app.services.PlatformBridge
import build.BuildFlags
import i18n.Localizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.gl.ui.AlphaSkin
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.declineOnboarding
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.location.IpLocationInfo
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions
import yo.widget.WidgetInfo
import time.TimeUtils
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The guides and promos at launch: a new user is guided to search their location; a returning
 * user is offered the showcase's landscapes new since the day before, and "Try" opens the first,
 * a landscape picked in the offer's list that one (at home, also when the app was left on another
 * place); the time swipe tutorial, once done, is
 * kept done;
 * the landscape button's tooltip, once seen, lets the 15th launch ask for a rating, which is not
 * asked for again after a restart; the external storage alert's "Show again" unticked, the photo
 * prompt's "Don't show again" or its reminder, the feature card's "Don't show again" and the
 * background location warning's "Remind Me Later" unticked are kept; the Sber card's button reads
 * "Open" when the remote config gives its page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LaunchGuidesTest {
    @get:Rule
    val local = LocalServerRule()

    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun idle(ms: Long) {
        for (i in 0 until ms / 100) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private var controller: ActivityController<MainActivity>? = null

    /**
     * The location manager outlives the application object: its home and IP location before the
     * test, put back after it.
     */
    private var homeBefore: String? = null
    private var ipLocationBefore: IpLocationInfo? = null

    @Before
    fun keepLocations() {
        waitForHostLoad()
        homeBefore = YoModel.locationManager.getFixedHomeId()
        ipLocationBefore = YoModel.locationManager.ipLocationInfo
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        idle(100)
        val locationManager = YoModel.locationManager
        if (locationManager.getFixedHomeId() != homeBefore) locationManager.setFixedHomeId(homeBefore)
        locationManager.ipLocationInfo = ipLocationBefore
    }

    /**
     * A returning user: a home, the first tutorials done, and the radar button's guide seen (it
     * comes first on a day with rain, which the server's weather has most days).
     */
    private fun asAReturningUser() {
        val locationManager = YoModel.locationManager
        locationManager.setFixedHomeId(locationManager.resolveHomeId())
        locationManager.apply()
        GeneralOptions.tutorialComplete = true
        GeneralOptions.setTutorialInspectorComplete(true)
        GeneralOptions.screenSwipeLastUseTimestamp = System.currentTimeMillis()
        GeneralOptions.markFeatureSeen("radarButton")
    }

    /**
     * Starts the main screen and runs it [ms] past its wait screen; gives its fragment.
     */
    private fun launch(ms: Long): MainFragment {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        this.controller = controller
        val activity = controller.get()
        for (i in 0 until 600) {
            if (activity.findViewById<View>(R.id.wait_screen)?.isShown == false) break
            declineOnboarding(activity)
            idle(100)
        }
        idle(ms)
        return activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
    }

    private fun waitForHostLoad() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(5)
        }
    }

    private fun texts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    @Test
    fun aNewUserIsGuidedToTheLocationSearch() {
        // A home an earlier test class fixed is still in the location manager: a new user has none.
        if (homeBefore != null) YoModel.locationManager.setFixedHomeId(null)
        // Five seconds in, the guide highlights the header's location button.
        val fragment = launch(6000)
        assertTrue(fragment.win.guideHost.currentGuide is LocationSearchGuide)
        assertTrue(fragment.win.glView.screen.header.regularView.getRegularView() is AlphaSkin)
    }

    @Test
    fun theLocationButtonIsNoLongerHighlightedWhenTheSearchGuideIsCancelled() {
        if (homeBefore != null) YoModel.locationManager.setFixedHomeId(null)
        val fragment = launch(6000)
        val guides = fragment.win.guideHost
        assertTrue(guides.currentGuide is LocationSearchGuide)
        val skin = fragment.win.glView.screen.header.regularView.getRegularView() as AlphaSkin
        assertTrue(skin.isHighlighted)
        // Another guide takes over, as the debug dialog's time swipe tutorial does.
        guides.startGuide2(SwipeTutorialGuide(guides))
        idle(300)
        assertFalse(skin.isHighlighted)
    }

    @Test
    fun theInspectorTutorialDoneIsNotShownAgainAfterARestart() {
        // A returning user who has picked a landscape and hidden the inspector.
        asAReturningUser()
        GeneralOptions.setTutorialInspectorComplete(false)
        GeneralOptions.setWasAnyLandscapeSelected(true)
        UiOptions.Hud.inspector.isVisible = false
        YoModel.options.apply()
        val main = MainScreenRun()
        controller = main.controller
        idle(6000)
        assertTrue(main.fragment.win.guideHost.currentGuide is SingletonGuide)
        // The user taps the inspector's bar, as the tutorial asks.
        main.tap(main.fragment.win.glView.screen.inspectorFolderController.folder.headerBar)
        idle(1000)
        assertEquals(null, main.fragment.win.guideHost.currentGuide)
        assertTrue(GeneralOptions.isTutorialInspectorComplete)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(GeneralOptions.isTutorialInspectorComplete)
    }

    /**
     * A finger drawn across the landscape from left to right, as a user moves the time on.
     */
    private fun swipeTheLandscape(main: MainScreenRun) {
        val surface = main.activity.findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        val t0 = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 100f, 1200f, 0))
        for (i in 1..20) {
            looper.idleFor(Duration.ofMillis(30))
            surface.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100f + 45f * i, 1200f, 0))
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1000f, 1200f, 0))
        idle(1000)
    }

    @Test
    fun theTimeSwipeTutorialDoneIsNotShownAgainAfterARestart() {
        // A user with a home who has not done the time swipe tutorial.
        asAReturningUser()
        GeneralOptions.tutorialComplete = false
        YoModel.options.apply()
        val main = MainScreenRun()
        controller = main.controller
        idle(6000)
        assertTrue(main.fragment.win.guideHost.currentGuide is SwipeTutorialGuide)
        // The time moved on twice with a swipe over the landscape, and back with LIVE, as the
        // tutorial asks.
        swipeTheLandscape(main)
        swipeTheLandscape(main)
        main.tap(main.fragment.win.glView.screen.liveButtonController.liveButton)
        idle(4000)
        assertFalse(main.fragment.win.guideHost.currentGuide is SwipeTutorialGuide)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(GeneralOptions.tutorialComplete)
    }

    @Test
    fun theTimeSwipeTutorialLeftByATurnedScreenDoesNotCrashTheApp() {
        asAReturningUser()
        GeneralOptions.tutorialComplete = false
        YoModel.options.apply()
        val main = MainScreenRun()
        idle(6000)
        assertTrue(main.fragment.win.guideHost.currentGuide is SwipeTutorialGuide)
        RuntimeEnvironment.setQualifiers("+land")
        controller = main.controller.recreate()
        // The tutorial gives up after 10 s without a swipe, on the clock.
        val end = System.currentTimeMillis() + 11_000
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    /**
     * A returning user's launch the day after the showcase's check found new landscapes: the
     * offer is shown; gives the main screen's fragment.
     */
    /**
     * The app left on Paris a moment ago, launched with the new landscapes pending.
     */
    private fun launchOnParisWithNewLandscapesPending(): MainFragment {
        val locationManager = YoModel.locationManager
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2988507").also { it.clientItem = "test" }))
        locationManager.selectLocation("gn:2988507", true)
        locationManager.apply()
        GeneralSettings.setAppDestroyTimestamp(0)
        return launchWithNewLandscapesPending()
    }

    private fun idleUntilShown(fragment: MainFragment, landscapeId: String) {
        for (i in 0 until 100) {
            if (fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id == landscapeId) break
            idle(100)
        }
    }

    private fun launchWithNewLandscapesPending(): MainFragment {
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        local.run(LoadShowcaseTask(YoModel.showcaseRepo))
        local.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(1))
        local.run(LoadShowcaseTask(YoModel.showcaseRepo).also { it.forceVersionCheck = true })
        // What the daily check of new landscapes leaves for the next launch.
        GeneralSettings.setNewLandscapesNotificationPending(true)
        asAReturningUser()
        GeneralOptions.setWasAnyLandscapeSelected(true)
        return launch(8000)
    }

    @Test
    fun aDaysNewShowcaseLandscapesAreOfferedAtLaunch() {
        val fragment = launchWithNewLandscapesPending()
        assertTrue(fragment.win.guideHost.currentGuide is NewLandscapesGuide)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1)
        val landscapes = YoModel.showcaseRepo.showcaseModel.groups.filter { it.localModel.isNew }.flatMap { it.serverModel.landscapes }
        val names = landscapes.map { it.name }
        assertEquals(listOf("New landscapes added", "New on $tomorrow") + names + "Try", texts(dialog.window!!.decorView))

        // "Try" opens the first of them, on a card that names it.
        dialog.findViewById<Button>(R.id.button).performClick()
        idle(3000)
        val firstId = LandscapeServer.resolvePhotoLandscapeId(landscapes[0].id.toString())
        assertEquals(firstId, fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(names[0]))
    }

    @Test
    fun tryOnAnotherPlaceOpensTheNewLandscapeAtHome() {
        val locationManager = YoModel.locationManager
        val fragment = launchOnParisWithNewLandscapesPending()
        assertEquals("gn:2988507", fragment.win.sceneModel.location.mainResolvedId)

        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button).performClick()
        val group = YoModel.showcaseRepo.showcaseModel.groups.first { it.localModel.isNew }
        val firstId = LandscapeServer.resolvePhotoLandscapeId(group.serverModel.landscapes[0].id.toString())
        idleUntilShown(fragment, firstId)
        val homeId = locationManager.resolveHomeId()
        assertEquals(LocationId.normalizeId(homeId), fragment.win.sceneModel.location.mainResolvedId)
        assertEquals(firstId, fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id)
        assertEquals(firstId, LocationInfoCache.get(locationManager.resolveCityId(homeId)).landscapeId)
        assertEquals(null, LocationInfoCache.get("gn:2988507").landscapeId)
    }

    @Test
    fun aLandscapePickedOnAnotherPlaceIsShownAtHome() {
        val locationManager = YoModel.locationManager
        val fragment = launchOnParisWithNewLandscapesPending()

        // The second of the new landscapes tapped in the offer's list.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.list).getChildAt(1).performClick()
        val group = YoModel.showcaseRepo.showcaseModel.groups.first { it.localModel.isNew }
        val secondId = LandscapeServer.resolvePhotoLandscapeId(group.serverModel.landscapes[1].id.toString())
        idleUntilShown(fragment, secondId)
        assertEquals(LocationId.normalizeId(locationManager.resolveHomeId()), fragment.win.sceneModel.location.mainResolvedId)
        assertEquals(secondId, fragment.win.glView.landscapeHost.landscape.landscapeInfoOrNull?.id)
    }

    @Test
    fun theFifteenthLaunchAsksForARatingOnceTheLandscapeTooltipWasSeen() {
        // The 14th launch of a user of this version with a home, the tutorials done, who never
        // opened the landscapes: the landscape button's tooltip is due.
        val locationManager = YoModel.locationManager
        asAReturningUser()
        // A landscape picked in an earlier test of the class is still in the process's options.
        GeneralOptions.setWasAnyLandscapeSelected(false)
        GeneralOptions.installVersionCode = BuildFlags.getVersionCode()
        GeneralOptions.isTutorialSwipeDownComplete = true
        GeneralOptions.landscapeDiscoveryGuideRemindCounter = 7
        GeneralOptions.isRateRequired = true
        GeneralSettings.setNewLandscapesNotificationPending(false)
        GeneralSettings.activitySessionCount = 13
        val fragment = launch(5500)
        LocationLandscapeUtil.markAllLandscapesNotified(locationManager.resolveHomeId())
        // The user looks at the tooltip for six seconds, then leaves.
        for (i in 0 until 60) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        assertTrue(fragment.win.guideHost.currentGuide is LandscapeDiscoveryGuide)
        controller?.pause()?.stop()?.destroy()

        launch(6000)
        assertFalse(GeneralOptions.isRateRequired)
    }

    @Test
    fun theRatingAskedForIsNotAskedAgainAfterARestart() {
        // The 15th launch of a user of this version who has picked a landscape: the rating is due.
        asAReturningUser()
        GeneralOptions.installVersionCode = BuildFlags.getVersionCode()
        GeneralOptions.isTutorialSwipeDownComplete = true
        GeneralOptions.setWasAnyLandscapeSelected(true)
        EggHuntOptions.isWelcomeSeen = true
        GeneralOptions.isRateRequired = true
        GeneralSettings.setNewLandscapesNotificationPending(false)
        GeneralSettings.activitySessionCount = 14
        YoModel.options.apply()
        launch(6000)
        assertFalse(GeneralOptions.isRateRequired)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertFalse(GeneralOptions.isRateRequired)
    }

    @Test
    fun theUpdateOfferedIsNotOfferedAgainAfterARestart() {
        // A returning user who has opened the landscapes; the remote config names a newer release.
        asAReturningUser()
        GeneralOptions.installVersionCode = BuildFlags.getVersionCode()
        GeneralOptions.isTutorialSwipeDownComplete = true
        GeneralOptions.landscapeButtonTapped()
        GeneralOptions.setWasAnyLandscapeSelected(true)
        EggHuntOptions.isWelcomeSeen = true
        GeneralSettings.setNewLandscapesNotificationPending(false)
        YoModel.options.apply()
        val release = BuildFlags.getVersionCode() + 1L
        val config = YoModel.remoteConfig.service
        YoModel.remoteConfig.service = object : PlatformBridge by config {
            override fun getLong(key: String): Long = if (key == "release_version_code") release else config.getLong(key)
        }
        try {
            val fragment = launch(6000)
            assertEquals("" + fragment.win.guideHost.currentGuide, release, GeneralOptions.appUpdate.lastOfferVersionCode)
            // The restarted app reads the stored options.
            YoModel.options.readRootJson(YoModel.options.readStoredJson())
            assertFalse(FlexibleAppUpdateGuide.isUpdateNeeded())
        } finally {
            YoModel.remoteConfig.service = config
        }
    }

    @Test
    fun aFeatureCardsButtonOpensItsFeatureAndEndsTheCard() {
        val fragment = launchWithTheFeatureCardDue()
        val card = fragment.win.guideHost.currentGuide
        assertTrue(card is OpenAnyLandscapeTutorial)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<CheckBox>(R.id.alert_checkbox).isChecked = true
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Select a landscape", button.text.toString())
        button.performClick()
        idle(2000)
        val organizer = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        assertTrue(organizer?.isVisible == true)
        assertTrue(GeneralOptions.wasOpenAnyLandscapeSeen)
        assertFalse(card!!.active)
        assertEquals(null, fragment.win.guideHost.currentGuide)
    }

    @Test
    fun aFeatureCardNotToBeShownAgainIsNotShownAfterARestart() {
        val fragment = launchWithTheFeatureCardDue()
        assertTrue(fragment.win.guideHost.currentGuide is OpenAnyLandscapeTutorial)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<CheckBox>(R.id.alert_checkbox).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(GeneralOptions.wasOpenAnyLandscapeSeen)
    }

    @Test
    fun theSberCardsButtonReadsOpenWhenTheConfigGivesItsPage() {
        val config = YoModel.remoteConfig.service
        YoModel.remoteConfig.service = object : PlatformBridge by config {
            override fun getString(key: String): String? = if (key == "sber_publish_url") "http://${YoModel.rootDomain}/sber" else config.getString(key)
        }
        try {
            asAReturningUser()
            val promos = launch(3000).win.guideHost as MainPromoController
            // The launch asks for a home in Russia and a Russian locale: the card is started as
            // MainPromoController starts it.
            promos.startPromo(SberPublishGuide(promos))
            idle(6000)
            val button = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
            assertEquals(Localizer.get("Open"), button.text.toString())
        } finally {
            YoModel.remoteConfig.service = config
        }
    }

    @Test
    fun theRuStoreOfferClosedLeavesNoGuideRunning() {
        asAReturningUser()
        val promos = launch(3000).win.guideHost as MainPromoController
        // The offer is started as MainPromoController starts it in a RuStore install.
        val offer = RuStoreSubscriptionGuide(promos)
        promos.startPromo(offer)
        idle(300)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle(300)
        assertFalse(offer.active)
        assertEquals(null, promos.currentGuide)
    }

    /**
     * A returning user of an install older than the free landscapes, the later cards seen: the
     * launch offers to open any landscape; gives the main screen's fragment.
     */
    private fun launchWithTheFeatureCardDue(): MainFragment {
        val locationManager = YoModel.locationManager
        asAReturningUser()
        GeneralOptions.installVersionCode = 1077
        GeneralOptions.isTutorialSwipeDownComplete = true
        GeneralOptions.setWasAnyLandscapeSelected(true)
        GeneralOptions.markFeatureSeen("unlimitedRadar")
        GeneralOptions.markFeatureSeen("waterOnPhoto")
        EggHuntOptions.isWelcomeSeen = true
        GeneralSettings.setNewLandscapesNotificationPending(false)
        LocationLandscapeUtil.markAllLandscapesNotified(locationManager.resolveHomeId())
        // The card as an earlier test of the class left it in the process's options: due again.
        GeneralOptions.setWasOpenAnyLandscapeSeen(false)
        return launch(6000)
    }

    @Test
    fun theExternalStorageAlertWithShowAgainUntickedIsNotShownAfterARestart() {
        RuntimeEnvironment.getApplication().applicationInfo.flags = RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_EXTERNAL_STORAGE
        asAReturningUser()
        GeneralOptions.setWasAnyLandscapeSelected(true)
        launch(8000)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("YoWindow installed on an external storage.", shadowOf(dialog).title)
        dialog.findViewById<CheckBox>(R.id.alert_checkbox).isChecked = false
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(300)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertFalse(GeneralOptions.toShowExternalStorageAlert)
    }

    @Test
    fun thePhotoPromptTurnedOffIsNotOfferedAfterARestart() {
        answerThePhotoPrompt(dontShowAgain = true)
        assertEquals(-1L, GeneralOptions.getNextOfferLaunchCount("photoLandscape"))
    }

    @Test
    fun thePhotoPromptsReminderIsKeptOverARestart() {
        answerThePhotoPrompt(dontShowAgain = false)
        assertEquals(GeneralSettings.activitySessionCount + 2L, GeneralOptions.getNextOfferLaunchCount("photoLandscape"))
    }

    /**
     * A returning user whose home is in daylight is offered to add a photo at launch; "Remind Me
     * Later" with "Don't show again" as given, then the options as the restarted app reads them.
     */
    private fun answerThePhotoPrompt(dontShowAgain: Boolean) {
        val places = listOf("gn:2179537", "gn:2147714", "gn:1850147", "gn:1609350", "gn:1273294", "gn:292223", "gn:524901", "gn:2988507",
            "gn:2643743", "gn:3372783", "gn:3435910", "gn:5128581", "gn:3530597", "gn:5368361", "gn:5856195")
        val day = places.first {
            local.run(LocationInfoLoadTask(LocationInfoRequest(it).also { r -> r.clientItem = "test" }))
            LocationInfoCache.get(it)!!.isDaylight(TimeUtils.getCurrentTime())
        }
        local.fixHome(day)
        GeneralOptions.wasPhotoLandscapeMade = false
        GeneralOptions.tutorialComplete = true
        GeneralOptions.setTutorialInspectorComplete(true)
        GeneralOptions.screenSwipeLastUseTimestamp = System.currentTimeMillis()
        GeneralOptions.markFeatureSeen("radarButton")
        GeneralOptions.setWasAnyLandscapeSelected(true)
        GeneralSettings.setNewLandscapesNotificationPending(false)
        LocationLandscapeUtil.markAllLandscapesNotified(day)
        GeneralOptions.setNextOfferLaunchCount("photoLandscape", 0)
        val fragment = launch(8000)
        assertTrue(fragment.win.guideHost.currentGuide is PhotoLandscapeDialog)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<CheckBox>(R.id.alert_checkbox).isChecked = dontShowAgain
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(300)
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
    }

    @Test
    fun theBackgroundLocationWarningWithRemindMeLaterUntickedIsNotShownAfterARestart() {
        // A widget shows the current location, which the app may not read in the background.
        val widgets = Host.instance.getWidgetController()
        widgets.addWidget(WidgetInfo(31, 5, "#home"))
        widgets.save()
        // Geolocation in use: the location permission granted, not the background one.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        asAReturningUser()
        GeneralOptions.setWasAnyLandscapeSelected(true)
        GeneralOptions.wasPhotoLandscapeMade = true
        GeneralOptions.backgroundLocationDisabledGuide.toShow = true
        GeneralOptions.backgroundLocationDisabledGuide.timestamp = 0L
        YoModel.locationManager.setGeoLocationOn(true)
        YoModel.locationManager.apply()
        try {
            launch(8000)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("YoWindow widgets are not able to display your current location.", shadowOf(dialog).message)
            dialog.findViewById<CheckBox>(R.id.checkbox).isChecked = false
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle(300)
            // The restarted app reads the stored options.
            YoModel.options.readRootJson(YoModel.options.readStoredJson())
            assertFalse(GeneralOptions.backgroundLocationDisabledGuide.toShow)
        } finally {
            widgets.removeWidget(31)
            widgets.save()
            GeneralOptions.wasPhotoLandscapeMade = false
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            YoModel.locationManager.setGeoLocationOn(false)
            YoModel.locationManager.apply()
        }
    }
}
