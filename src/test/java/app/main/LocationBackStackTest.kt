/*
 * Drives a full main screen through MainScreenRun against the local server, changing the place by
 * location search picks, weather link intents and a notification intent, then pressing Back and
 * checking the scene model's location id. Each step waits with idleUntil on a model condition
 * before the next one acts. The Seoul tests hold Seoul's details query on the server so that a
 * pick is still loading when it is left. Their helpers keep a fixed order: pick and wait for the
 * wait screen, leave, then release and check that the home is kept.
 */
package app.main

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.work.WorkInfo
import androidx.work.WorkManager
import landscape3.LandscapeNest
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * System Back on the main screen goes back through the places picked in the location search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LocationBackStackTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun backAfterLondonAndParisShowsLondonThenTheHome() {
        // gn:2950159 is the fixed home, but once Back reaches the home the id reads "#home", the
        // home's own id, not this place id.
        local.fixHome("gn:2950159")
        val main = MainScreenRun()
        try {
            val location = main.fragment.win.sceneModel.location
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("London", "London")
            // The second search opens only once London is shown, so the history that Back walks
            // is, from the top, Paris, London and then the home.
            idleUntil { location.id == "gn:2643743" }
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("Paris", "Paris")
            // Back is the search's until the pick's close of it has run
            idleUntil { location.id == "gn:2988507" && main.fragment.childFragmentManager.findFragmentById(R.id.location_search_container) == null }
            // With the search closed, this first Back goes from Paris to London, the place picked
            // before it.
            main.activity.onBackPressed()
            idleUntil { location.id == "gn:2643743" }
            assertEquals("gn:2643743", location.id)
            main.activity.onBackPressed()
            idleUntil { location.id == "#home" }
            assertEquals("#home", location.id)
            // Two Backs undo only the two picks; the home is the bottom of that history, so the
            // activity stays open.
            assertFalse(main.activity.isFinishing)
        } finally {
            main.finish()
        }
    }

    @Test
    fun backDuringAGameAfterAPickEndsTheGameAndKeepsThePlace() {
        local.fixHome("gn:2950159")
        val main = MainScreenRun()
        try {
            val location = main.fragment.win.sceneModel.location
            // The controller is captured once; its game field is null whenever no game runs.
            val games = main.fragment.win.gameController
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("London", "London")
            idleUntil { location.id == "gn:2643743" }
            // the main menu's Football
            main.fragment.win.startGame()
            idleUntil { games.game != null }
            main.activity.onBackPressed()
            // The wait also ends if the place changes, so a Back that changes the place fails at
            // the asserts below rather than in the wait.
            idleUntil { games.game == null || location.id != "gn:2643743" }
            assertEquals(null, games.game)
            assertEquals("gn:2643743", location.id)
            // Ending the game took one Back; London's pick is still in the history, so the next
            // Back reaches the home.
            main.activity.onBackPressed()
            idleUntil { location.id == "#home" }
            assertEquals("#home", location.id)
        } finally {
            main.finish()
        }
    }

    @Test
    fun backAfterAWeatherLinkShowsThePlaceShownBeforeIt() {
        local.fixHome("gn:2950159")
        val main = MainScreenRun()
        try {
            val location = main.fragment.win.sceneModel.location
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("London", "London")
            idleUntil { location.id == "gn:2643743" }
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("Paris", "Paris")
            // Back is the search's until the pick's close of it has run
            idleUntil { location.id == "gn:2988507" && main.fragment.childFragmentManager.findFragmentById(R.id.location_search_container) == null }
            // The link arrives through newIntent on the running activity, after both picks have
            // settled.
            main.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://" + YoModel.rootDomain + "/weather.php?location_id=gn:1850147")))
            idleUntil { location.id == "gn:1850147" }
            main.activity.onBackPressed()
            // The wait is for any place other than the link's, so the assert tells apart undoing
            // the link (Paris) from skipping back to London or the home.
            idleUntil { location.id != "gn:1850147" }
            assertEquals("gn:2988507", location.id)
        } finally {
            main.finish()
        }
    }

    @Test
    fun aLandscapeChosenAfterBackRightAfterAWeatherLinkIsShown() {
        // Picasso's provider, which the device starts with the process (the organizer's thumbnails)
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        local.fixHome("gn:2950159")
        val main = MainScreenRun()
        try {
            val nest = main.fragment.win.glView.landscapeHost.landscapeNest
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("Paris", "Paris")
            // This waits on the location manager's selected id together with the search being
            // closed, so the Back below is not taken by the search.
            idleUntil { YoModel.locationManager.getSelectedId() == "gn:2988507" && main.fragment.childFragmentManager.findFragmentById(R.id.location_search_container) == null }
            main.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://" + YoModel.rootDomain + "/weather.php?location_id=gn:1850147")))
            // Back while the wait screen still comes up, before Tokyo's selection has started
            main.activity.onBackPressed()
            // the organizer's third built-in landscape, the ocean, opened from its card
            main.fragment.win.glView.screen.landscapeButton.tapAction()
            // The row is searched for again on each poll; the null-safe calls turn a missing
            // organizer, view or category into a count of zero.
            var row: RecyclerView? = null
            idleUntil {
                val categories = main.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.view?.findViewById<RecyclerView>(R.id.categories)
                // Only the categories currently laid out as children are scanned; the one titled
                // "Landscapes" gives its inner list.
                row = (0 until (categories?.childCount ?: 0)).map { categories!!.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.title).text == "Landscapes" }?.findViewById(R.id.list)
                (row?.childCount ?: 0) > 2
            }
            // Child 2 exists because the poll waited for more than two children; checkNotNull
            // fails at once if the poll ended without a row.
            checkNotNull(row).getChildAt(2).performClick()
            // The card is started for a result, so the test builds the card activity itself from
            // the captured intent.
            val started = checkNotNull(shadowOf(main.activity).nextStartedActivityForResult)
            val card = Robolectric.buildActivity(CalreNoActivity::class.java, started.intent).setup().get()
            idleUntil { card.findViewById<View>(R.id.action_button)?.isShown == true }
            card.findViewById<View>(R.id.action_button).performClick()
            // receiveResult hands the card's result code and intent to the main activity for the
            // request that started the card.
            shadowOf(main.activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
            idleUntil { nest.landscape.landscapeInfoOrNull?.id == "com.yowindow.ocean" }
            assertEquals("com.yowindow.ocean", nest.landscape.landscapeInfoOrNull?.id)
            // The place is still Paris, the one shown before the link, even after the landscape
            // change.
            assertEquals("gn:2988507", main.fragment.win.sceneModel.location.id)
        } finally {
            main.finish()
        }
    }

    /**
     * Back is the way of leaving here; the helper then checks that the home survives Seoul's
     * details arriving.
     */
    @Test
    fun backWhileAPickedPlaceIsLoadingKeepsTheHome() = leaveALoadingPickOfSeoul { main -> main.activity.onBackPressed() }

    @Test
    fun theCurrentLocationTurnedOnAfterBackFromALoadingPickKeepsTheHome() {
        // The held query is Seoul's id with its colon URL-encoded; matching requests are held back
        // until the list is cleared.
        local.server.heldQueries.add("id=gn%3A1835848")
        turnTheCurrentLocationOnAfterSeoulIsLeft { main, nest ->
            pickSeoulHeldBack(main)
            main.activity.onBackPressed()
            // The hold is released only after Back, so Seoul's details arrive once the pick has
            // been left.
            local.server.heldQueries.clear()
            // The landscape showing again marks the wait screen as gone before the current
            // location is turned on.
            idleUntil { nest.isVisible }
        }
    }

    @Test
    fun theCurrentLocationTurnedOnAfterAPickWhoseDetailsFailedKeepsTheHome() {
        // the location server fails Seoul's details
        local.server.failingPaths.add("/world")
        // Here Seoul's details fail rather than being held, and the landscape coming back shows
        // the failed pick has been left.
        turnTheCurrentLocationOnAfterSeoulIsLeft { main, nest ->
            pickSeoulHeldBack(main)
            idleUntil { nest.isVisible }
            // Cleared only after the failure has shown, so /world is no longer failed for the rest
            // of the test.
            local.server.failingPaths.clear()
        }
    }

    @Test
    fun useCurrentLocationWhileAPickedPlaceIsLoadingKeepsTheHome() {
        val app = RuntimeEnvironment.getApplication()
        // The hold matches only Seoul's id, so the home and the geo info below are not held by it.
        local.server.heldQueries.add("id=gn%3A1835848")
        local.fixHome("gn:2950159")
        MainScreenRun.putTheDeviceInPrague()
        val main = MainScreenRun()
        try {
            val location = main.fragment.win.sceneModel.location
            val nest = main.fragment.win.glView.landscapeHost.landscapeNest
            // the location allowed (seen on a return to the app) and on: the home is the device's place, Prague
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            // A pause and resume lets the screen notice the newly granted permission, as a return
            // to the app would.
            main.controller.pause().resume()
            YoModel.locationManager.setGeoLocationOn(true)
            YoModel.locationManager.apply()
            // The geo-info download is unique work; the poll waits until an enqueued instance of
            // it exists, with no deadline here.
            var work: WorkInfo? = null
            idleUntil {
                work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }
                work != null
            }
            // The test runs the enqueued work itself rather than waiting for WorkManager to start
            // it.
            MainScreenRun.runGeoInfoWork(work!!)
            idleUntil { location.info?.name == "Prague" }
            // Seoul is picked only after the home has become Prague, so the home kept at the end
            // is the device's place.
            pickSeoulHeldBack(main)
            // in the search opened again while Seoul loads
            useCurrentLocation(main)
            releaseSeoulAndSeeTheHomeKept(location, nest)
        } finally {
            main.finish()
        }
    }

    /**
     * The notification's intent reaches the running activity through newIntent while Seoul is
     * still loading.
     */
    @Test
    fun theOngoingNotificationTappedWhileAPickedPlaceIsLoadingKeepsTheHome() = leaveALoadingPickOfSeoul { main ->
        // the ongoing notification's tap, as NotificationsController makes it
        val app = RuntimeEnvironment.getApplication()
        // checkNotNull fails the test if the package has no launch intent; the locationId "#home"
        // and live extras are what make it the notification's tap.
        main.controller.newIntent(checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)).putExtra("locationId", "#home").putExtra("live", true))
    }

    /**
     * From the app's start (home Berlin), Seoul picked with its details held back and left by
     * [leave] while it loads; once Seoul's details come the home is still shown.
     */
    private fun leaveALoadingPickOfSeoul(leave: (MainScreenRun) -> Unit) {
        // The home is fixed and Seoul held before the screen exists, so Seoul's first request is
        // already held.
        local.fixHome("gn:2950159")
        local.server.heldQueries.add("id=gn%3A1835848")
        val main = MainScreenRun()
        try {
            val location = main.fragment.win.sceneModel.location
            val nest = main.fragment.win.glView.landscapeHost.landscapeNest
            // leave runs only after the landscape is hidden, so it always meets a pick that is
            // still in progress.
            pickSeoulHeldBack(main)
            leave(main)
            releaseSeoulAndSeeTheHomeKept(location, nest)
        } finally {
            main.finish()
        }
    }

    /** Seoul picked in the header's place search (its details held back by the test), its selection started. */
    private fun pickSeoulHeldBack(main: MainScreenRun) {
        // Returns only after the wait screen has hidden the landscape, so the caller acts while
        // Seoul is still loading.
        main.fragment.openLocationSearch()
        main.pickInLocationSearch("Seoul", "Seoul")
        // the landscape is hidden behind the wait screen
        idleUntil { !main.fragment.win.glView.landscapeHost.landscapeNest.isVisible }
    }

    /**
     * From the app's start (home Berlin, the device in Prague, location allowed), a pick of Seoul
     * left by [leaveSeoul], then "Use current location": the current location is on, the home shown.
     */
    private fun turnTheCurrentLocationOnAfterSeoulIsLeft(leaveSeoul: (MainScreenRun, LandscapeNest) -> Unit) {
        local.fixHome("gn:2950159")
        MainScreenRun.putTheDeviceInPrague()
        // The permission is granted before MainScreenRun, so the screen starts with the location
        // already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = MainScreenRun()
        try {
            // The nest is passed in so the leave step can wait for the landscape to show again.
            leaveSeoul(main, main.fragment.win.glView.landscapeHost.landscapeNest)
            useCurrentLocation(main)
            // The tap enabled geo location, yet the scene still shows the home's id and no place
            // from the pick that was left.
            assertTrue(YoModel.locationManager.isGeoLocationEnabled())
            assertEquals("#home", main.fragment.win.sceneModel.location.id)
        } finally {
            main.finish()
        }
    }

    /** Opens the header's place search and taps "Use current location". */
    private fun useCurrentLocation(main: MainScreenRun) {
        main.fragment.openLocationSearch()
        val search = main.shownLocationSearch()
        // Child 1 of the search view is tapped as "Use current location"; if the view's children
        // are reordered, this tap hits another entry.
        search.requireView().findViewById<LocationSearchView>(R.id.location_search_view).getChildAt(1).performClick()
    }

    /** Seoul's held details come; the home stays shown and selected, its landscape visible. */
    private fun releaseSeoulAndSeeTheHomeKept(location: yo.lib.mp.model.location.Location, nest: LandscapeNest) {
        // Clearing the list lets the held Seoul request finish.
        local.server.heldQueries.clear()
        val released = System.currentTimeMillis()
        // No event marks success, so the poll waits up to 3 seconds of wall time for the id to
        // leave the home; if it never leaves, the deadline ends the wait and the asserts pass.
        idleUntil { location.id != "#home" || System.currentTimeMillis() > released + 3000 }
        assertEquals("#home", location.id)
        assertEquals("#home", YoModel.locationManager.getSelectedId())
        assertTrue(nest.isVisible)
    }
}
