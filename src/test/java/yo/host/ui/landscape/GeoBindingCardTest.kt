/*
 * Brings MainActivity to the geo home under Robolectric, with the device placed in Prague and no
 * fixed home. It then opens a landscape's card from the landscape organizer and checks what
 * GeoLandscapeBinding reads for "#home" and whether the binding prompt appears. The @Before walks
 * through onboarding: it presses the explanation's right button, grants location permission, runs
 * the enqueued geo-info work and waits for the main fragment with the wait screen gone. Two
 * helpers open a card, one from the organizer's Landscapes row and one from the Landscapes
 * category page. open then presses the card's action button, hands its result back to the activity
 * and waits for the selected landscape id to change.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.options.UiOptions
import time.TimeUtils
import java.time.Duration
import yo.activity.MainScreenRun

/**
 * At the geo home, "Only here" picked on a landscape's card stores the landscape on the city the
 * device is in; a landscape picked with the binding left as it was asks where to keep it, and once
 * answered, not again for 5 minutes, after a restart too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class GeoBindingCardTest {
    @get:Rule
    val local = LocalServerRule()

    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun startAtTheGeoHome() {
        val app = RuntimeEnvironment.getApplication()
        // The Picasso provider is acquired here so it exists before the activity starts loading
        // images.
        app.contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        MainScreenRun.putTheDeviceInPrague()
        // With no fixed home id, the home is the geo one these tests need.
        YoModel.locationManager.setFixedHomeId(null)
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = controller.get()
        // The explanation fragment must be shown with its view before its right button can be
        // clicked.
        idleUntil { activity.currentFragment is app.onboarding.ExplanationFragment && activity.currentFragment?.view != null }
        activity.currentFragment!!.requireView().findViewById<Button>(R.id.right_button).performClick()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val request = shadowOf(activity).lastRequestedPermission
        // The recorded permission request is answered by hand, with one PERMISSION_GRANTED for
        // each requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        var work: WorkInfo? = null
        // The unique work is polled until an ENQUEUED entry appears; runGeoInfoWork then runs that
        // entry.
        idleUntil {
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }
            work != null
        }
        MainScreenRun.runGeoInfoWork(work!!)
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment && activity.findViewById<View>(R.id.wait_screen)?.isShown == false }
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    /**
     * Opens the organizer, taps the ocean and gives its card.
     */
    private fun openOceansCard(): Pair<Intent, CalreNoActivity> {
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        // tapAction calls the landscape button's action directly, without a touch on the screen.
        fragment.win.glView.screen.landscapeButton.tapAction()
        val organizer = { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) }
        idleUntil { organizer()?.isVisible == true }
        val categories = organizer()!!.requireView().findViewById<RecyclerView>(R.id.categories)
        var row: RecyclerView? = null
        idleUntil {
            // Category rows fill in over time. The loop waits until the Landscapes row lists more
            // than 2 cells, because index 2 is tapped next.
            row = (0 until categories.childCount).map { categories.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title).text == "Landscapes" }?.findViewById(R.id.list)
            (row?.childCount ?: 0) > 2
        }
        row!!.getChildAt(2).performClick()
        // The card is started for result; the test takes the recorded intent and builds
        // CalreNoActivity from it itself.
        val started = shadowOf(activity).nextStartedActivityForResult
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
        return started.intent to card
    }

    private fun open(started: Intent, card: CalreNoActivity, landscapeId: String = "com.yowindow.ocean") {
        card.findViewById<View>(R.id.action_button).performClick()
        // The card's result code and intent are passed back as the main activity's activity
        // result, which is how the pick reaches the main screen.
        shadowOf(controller.get()).receiveResult(started, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        // The default landscapeId is the ocean, the landscape openOceansCard taps.
        idleUntil { YoModel.landscapeManager.getSelectedLandscapeId() == landscapeId }
    }

    @Test
    fun theBindingPickedOnTheCardIsKept() {
        // Before anything is picked, the home's binding reads GEO.
        assertEquals(GeoLandscapeBinding.GEO, GeoLandscapeBinding.read("#home"))
        val (started, card) = openOceansCard()
        card.findViewById<View>(R.id.sky_and_furniture).performClick()
        // The sky_and_furniture control opens a list dialog, so 200 ms are idled before it is
        // read; item 1 is the choice the final assertion expects to store as LOCATION.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1)
        open(started, card)

        assertEquals(GeoLandscapeBinding.LOCATION, GeoLandscapeBinding.read("#home"))
    }

    @Test
    fun aLandscapePickedWithTheBindingKeptAsksForTheBinding() {
        // Ten minutes back puts the last prompt past its 5-minute wait, so picking with the
        // binding untouched must show the prompt.
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtils.now() - 10 * 60 * 1000L
        val (started, card) = openOceansCard()
        open(started, card)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        assertTrue(dialog?.isShowing == true)
        // The prompt offers two choices.
        assertEquals(2, dialog!!.listView.adapter.count)
    }

    @Test
    fun theBindingPromptAnsweredIsNotAskedAgainWithinItsTimeoutAfterARestart() {
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtils.now() - 10 * 60 * 1000L
        val (started, card) = openStationsCardOnTheLandscapesPage()
        open(started, card, "com.yowindow.station")
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The restarted app reads the stored options: the prompt waits its 5 minutes again.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        // The timestamp read back must be less than 5 minutes old, so the dismissal stored a fresh
        // time.
        assertTrue(TimeUtils.now() - UiOptions.lastGeoLandscapeBindingRequestTimestamp < 5 * 60 * 1000L)
    }

    /**
     * Opens the organizer's "Landscapes" page, taps the station and gives its card.
     */
    private fun openStationsCardOnTheLandscapesPage(): Pair<Intent, CalreNoActivity> {
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        fragment.win.glView.screen.landscapeButton.tapAction()
        val organizer = { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) }
        idleUntil { organizer()?.isVisible == true }
        val categories = organizer()!!.requireView().findViewById<RecyclerView>(R.id.categories)
        // Unlike openOceansCard, this clicks the category's title to open its page, then taps
        // index 3 there, so the page must list more than 3 cells first.
        idleUntil { (0 until categories.childCount).any { categories.getChildAt(it).findViewById<TextView>(R.id.title).text == "Landscapes" } }
        (0 until categories.childCount).map { categories.getChildAt(it).findViewById<TextView>(R.id.title) }.first { it.text == "Landscapes" }.performClick()
        val page = { organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) }
        idleUntil { (page()?.view?.findViewById<RecyclerView>(R.id.list)?.childCount ?: 0) > 3 }
        page()!!.requireView().findViewById<RecyclerView>(R.id.list).getChildAt(3).performClick()
        // The card starts after the click is processed, so the wait is on the started-for-result
        // intent.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
        idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
        return started.intent to card
    }

    @Test
    fun theBindingPickedOnTheCardOfACategoryPageIsKept() {
        val (started, card) = openStationsCardOnTheLandscapesPage()
        card.findViewById<View>(R.id.sky_and_furniture).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1)
        open(started, card, "com.yowindow.station")

        assertEquals(GeoLandscapeBinding.LOCATION, GeoLandscapeBinding.read("#home"))
    }

    @Test
    fun aLandscapePickedOnACategoryPageWithTheBindingKeptAsksForTheBinding() {
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtils.now() - 10 * 60 * 1000L
        val (started, card) = openStationsCardOnTheLandscapesPage()
        open(started, card, "com.yowindow.station")

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        assertTrue(dialog?.isShowing == true)
        assertEquals(2, dialog!!.listView.adapter.count)
    }
}
