/*
 * Every test drives a MainScreenRun of the main screen against the local server rule and checks
 * what the app started, showed or kept. The rate test reads the "yo" log tag and the next started
 * intent. The push tests build a Firebase-origin intent and either start the screen with it or
 * hand it to the running activity through newIntent, then wait on the latest AlertDialog. The
 * permission tests disable notifications on the shadow NotificationManager and mark the inspector
 * tutorial complete before launching the PromoController that hosts the guides.
 */
package yo.activity

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.guide.NotificationPermissionGuide
import app.main.NotificationExtras
import i18n.Localizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import promo.PromoController
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.GeneralOptions
import java.time.Duration

/**
 * The rate item asks for the in-app review and, as the store stand-in refuses it, opens the
 * store's rate page, and the app asks for a rating no more; a push naming a guide, tapped from
 * a cold start, shows its prompt once the window has loaded, and one naming a landscape opens its
 * card, not the landscape; the notification permission guide asks for the permission where the
 * promos start, and a refusal is not asked again after a restart.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class RateAndPushTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * The run a test leaves open, finished by tearDown; a test that finishes its run itself sets
     * this back to null so it is not finished twice.
     */
    private var main: MainScreenRun? = null

    @After
    fun tearDown() {
        main?.finish()
    }

    @Test
    fun rateAsksForTheReviewThenOpensTheStorePage() {
        val run = MainScreenRun().also { main = it }
        // nextStarted returns the activity the rate flow launched, which is checked after the log
        // shows the review flow ended with success=false.
        run.fragment.requestRate()
        val started = run.nextStarted()
        assertTrue(ShadowLog.getLogsForTag("yo").any { it.msg == "reviewFlow success=false" })
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(StoreUtil.getProductRatePageUrl(), started.dataString)
        // Once the store page has opened, the app no longer asks for a rating.
        assertFalse(GeneralOptions.isRateRequired)
    }

    @Test
    fun coldStartPushShowsItsGuideOnceLoaded() {
        // The Firebase origin marks the intent as a push, and ID_KEY names the guide whose prompt
        // title is checked below.
        val push = Intent(Intent.ACTION_MAIN)
            .putExtra(NotificationExtras.ORIGIN_KEY, NotificationExtras.FIREBASE_ORIGIN_VALUE)
            .putExtra(NotificationExtras.ID_KEY, "photoLandscape")
        // The push is given as the launch intent, so it is handled on a cold start rather than by
        // a running activity.
        main = MainScreenRun(push)
        // The prompt comes only after the window has loaded, so the looper is run until a dialog
        // is showing.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(Localizer.get("Add your photo to YoWindow"), shadowOf(dialog).title)
    }

    @Test
    fun aPushNamingALockedLandscapeOpensItsCard() {
        val run = MainScreenRun().also { main = it }
        // The showcase must be loaded first: only then can the id be resolved and
        // LandscapeInfoCollection hold its info, or checkNotNull fails.
        local.run(LoadShowcaseTask(YoModel.showcaseRepo))
        val id = LandscapeServer.resolvePhotoLandscapeId("302")
        // a premium landscape whose trial is over
        checkNotNull(LandscapeInfoCollection.getOrNull(id)).trialDaysCounter = 0
        // The selected landscape is kept so the test can prove the push does not switch to the
        // landscape it names.
        val shown = YoModel.landscapeManager.getSelectedLandscapeId()
        // Here the push reaches the already running activity through newIntent, unlike the cold
        // start test.
        run.controller.newIntent(Intent(Intent.ACTION_MAIN)
            .putExtra(NotificationExtras.ORIGIN_KEY, NotificationExtras.FIREBASE_ORIGIN_VALUE)
            .putExtra("landscape", id))
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One second of looper time lets the work posted by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(shown, YoModel.landscapeManager.getSelectedLandscapeId())
        // The card is the CalreNoActivity started next, while the selected landscape stays the
        // same.
        assertEquals(CalreNoActivity::class.java.name, run.nextStarted().component?.className)
    }

    @Test
    fun theNotificationPermissionGuideAsksForThePermission() {
        val run = MainScreenRun().also { main = it }
        // With notifications disabled, the guide has a permission to ask for.
        shadowOf(run.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        GeneralOptions.setTutorialInspectorComplete(true)
        (run.fragment.win.guideHost as PromoController).launch()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(Localizer.translate("Temperature in Status Bar"), shadowOf(dialog).title)
        // The positive button of the guide's dialog leads to the system permission request waited
        // on below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(run.activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.POST_NOTIFICATIONS) == true }
        // The request names exactly one permission, POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(run.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aRefusedNotificationPermissionIsNotAskedAgainAfterARestart() {
        // a start past the onboarding, whose location request the test answered outside the activity
        local.fixHome("gn:2643743")
        val run = MainScreenRun().also { main = it }
        shadowOf(run.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        GeneralOptions.setTutorialInspectorComplete(true)
        (run.fragment.win.guideHost as PromoController).launch()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(run.activity).lastRequestedPermission != null }
        // the user refuses in the system's dialog
        val request = shadowOf(run.activity).lastRequestedPermission
        // The refusal is delivered straight to the activity with the request's own code and
        // permissions, as the system dialog would return it.
        run.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The run is finished here and main cleared so that tearDown does not finish it again.
        run.finish()
        main = null
        // A fresh Options loaded through its loadTask reads back only what was stored, as a
        // restart would. So the refusal must have been persisted, not merely held in memory.
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        assertFalse(NotificationPermissionGuide.shouldShowPermissionGuide())
    }
}
