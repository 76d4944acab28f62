package yo.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.host3.Host
import app.main.MainActivityIntents
import app.main.MainFragment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import window.LocationSession
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.GeneralSettings
import yo.location.ui.mp.search.LocationSearchFragment
import java.time.Duration

/**
 * The main screen from the launcher, its GL surface drawn on the main looper: the weather of the
 * place it shows, a change of place, and a device fix that moves the home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class MainScreenLocationTest {
    @get:Rule
    val local = LocalServerRule()

    private lateinit var controller: ActivityController<MainActivity>

    @Test
    fun weatherFromTheServerReachesTheScreen() {
        val session = launch(false)
        idleUntil { session.location.weather.current.have() }
        val temperature = session.location.weather.current.weather.temperature.value
        assertFalse(temperature.isNaN())
        assertEquals(temperature, session.momentModel.weather.temperature.value, 0.01f)
    }

    /**
     * Places no other test asks the weather of; Lisbon's info is not cached before it is picked.
     */
    @Test
    fun pickedPlacesAreShownInTurn() {
        val session = launch(false)
        for ((id, name) in listOf("gn:2267057" to "Lisbon", "gn:3067696" to "Prague")) {
            controller.newIntent(MainActivityIntents.createWeatherIntent(controller.get(), id, null, null))
            idleUntil { session.location.id == id && session.momentModel.weather.have }
            assertEquals(name, session.location.info?.name)
            assertTrue(session.location.weather.current.have())
        }
    }

    /** A place picked after a widget's tap opened the app on another stays shown when the screen turns. */
    @Test
    fun aTurnKeepsThePlacePickedAfterAWidgetsTap() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:1835848")
        launch(false, MainActivityIntents.createWeatherIntent(RuntimeEnvironment.getApplication(), "gn:2988507", null, null))
        // the location search's pick
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2147714").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:2147714", false)
        YoModel.locationManager.apply()
        val turned = { controller.get().supportFragmentManager.findFragmentById(R.id.dock) as MainFragment? }
        // the main screen shows the pick before the turn
        idleUntil { turned()?.win?.sceneModel?.location?.id == "gn:2147714" }
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        idleUntil { turned()?.isAppReady() == true }
        assertEquals("gn:2147714", turned()!!.win.sceneModel.location.id)
    }

    /** A place picked in the header's search is stored among the recents that a restart reads. */
    @Test
    fun aPlacePickedInTheSearchIsStoredAmongTheRecents() {
        local.fixHome("gn:2950159")
        val main = MainScreenRun()
        try {
            main.fragment.openLocationSearch()
            main.pickInLocationSearch("Oslo", "Oslo")
            fun storedRecents() = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries.getJsonMap("location").executeAsOneOrNull()?.json?.substringAfter("recentLocations")
            idleUntil { main.fragment.win.sceneModel.location.id == "gn:3143244" && storedRecents()?.contains("gn:3143244") == true }
            assertEquals("gn:3143244", main.fragment.win.sceneModel.location.id)
            assertTrue(storedRecents().toString(), storedRecents()!!.contains("gn:3143244"))
        } finally {
            main.finish()
        }
    }

    /** The header's search, 420 dp wide while the phone is turned, spans the screen again when it turns back. */
    @Test
    fun theSearchSpansTheScreenAgainWhenThePhoneTurnsBack() {
        local.fixHome("gn:2950159")
        val main = MainScreenRun()
        try {
            main.fragment.openLocationSearch()
            fun searchView() = main.fragment.childFragmentManager.fragments.filterIsInstance<LocationSearchFragment>().firstOrNull()?.view?.findViewById<View>(R.id.location_search_view)
            idleUntil { searchView() != null }
            val portrait = Configuration(main.activity.resources.configuration)
            main.controller.configurationChange(Configuration(portrait).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
            idleUntil { searchView()?.layoutParams?.width != ViewGroup.LayoutParams.MATCH_PARENT }
            main.controller.configurationChange(portrait)
            idleUntil { searchView()?.layoutParams?.width == ViewGroup.LayoutParams.MATCH_PARENT }
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, searchView()!!.layoutParams.width)
        } finally {
            main.finish()
        }
    }

    /** Text typed in the header's search is still there when the phone turns and back. */
    @Test
    fun theSearchKeepsItsTextWhenThePhoneTurnsBack() {
        local.fixHome("gn:2950159")
        val main = MainScreenRun()
        try {
            main.fragment.openLocationSearch()
            fun field(search: LocationSearchFragment) = (search.requireView().findViewById<ViewGroup>(R.id.location_search_view).getChildAt(0) as ViewGroup).getChildAt(1) as EditText
            val search = main.shownLocationSearch()
            field(search).setText("Lon")
            val portrait = Configuration(main.activity.resources.configuration)
            main.controller.configurationChange(Configuration(portrait).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
            main.controller.configurationChange(portrait)
            idleUntil { main.shownLocationSearch() !== search }
            assertEquals("Lon", field(main.shownLocationSearch()).text.toString())
        } finally {
            main.finish()
        }
    }

    @Test
    fun movedFixMakesTheNewCityHome() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 50.09, 14.42))
        // A user past the location onboarding: the device's fix finds the home.
        GeneralSettings.setLocationOnboardingSeen(true)
        launch(true)
        YoModel.locationManager.setGeoLocationOn(true)
        YoModel.locationManager.apply()
        runGeoWork()
        idleUntil { YoModel.locationManager.resolveHomeId() == "gn:3067696" }
        assertEquals("gn:3067696", YoModel.locationManager.resolveHomeId())
        // Both providers report the move: GPS is the one listened to while high accuracy is asked.
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            shadowOf(locations).simulateLocation(fix(provider, 51.75, -1.26))
        }
        shadowOf(Looper.getMainLooper()).idle()
        runGeoWork()
        idleUntil { YoModel.locationManager.resolveHomeId() == "gn:2640729" }
        assertEquals("Oxford", LocationInfoCache.getOrNull(YoModel.locationManager.resolveHomeId())?.name)
    }

    /**
     * WorkManager sees no network here: the geo-info work that the app has enqueued is started as
     * WorkManager starts it, with the work's own input.
     */
    private fun runGeoWork() {
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("download-geo-location-info").get()
            .first { it.state == WorkInfo.State.ENQUEUED }
        MainScreenRun.runGeoInfoWork(work)
    }

    private fun fix(provider: String, latitude: Double, longitude: Double) = Location(provider).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 50f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Starts the main screen, answering its permission requests, until the wait screen is gone.
     */
    private fun launch(grant: Boolean, intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): LocationSession {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        var answered: Any? = null
        idleUntil {
            MainScreenRun.declineOnboarding(activity)
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
            }
            activity.findViewById<View>(R.id.wait_screen)?.isShown == false
        }
        return (activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment).win.sceneModel
    }

    @After
    fun close() {
        if (!this::controller.isInitialized) return
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Runs the main looper until the condition holds, for at most 60 seconds: the downloads run on
     * their own threads, which a loaded machine may hold back.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
