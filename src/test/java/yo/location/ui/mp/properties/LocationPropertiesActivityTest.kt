/*
 * Opens the location properties screen through Robolectric for locations whose info the local
 * server rule loaded beforehand. The tests check its title, season, landscape and current-location
 * rows, and the rename and landscape-pick flows. Each test starts the location manager and runs
 * the info load before building the activity, which is given the location through the
 * extra_location_id extra. After each action the main looper is idled so posted UI work finishes.
 * Where a result depends on work that idling alone may not finish, a loop idles and sleeps for up
 * to ten seconds. Tests that change the shared geo-location setting or the app clock set them
 * again at the end.
 */
package yo.location.ui.mp.properties

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.ui.view.YoSwitch

/**
 * The location screen names a location that is not home; renaming it shows and sends the new name back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationPropertiesActivityTest {
    /**
     * A JUnit rule, so it is applied around each test; its run() carries the info loads below.
     */
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun renamesTheLocation() {
        YoModel.locationManager.start()
        val id = "gn:3143244"
        val request = LocationInfoRequest(id)
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))

        // The screen receives the location's id under this extra key, and the same key comes back
        // in the result.
        val intent = Intent().putExtra("extra_location_id", id)
        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The home switch is hidden here because this location is not the home.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.home_s).visibility)
        assertEquals("Oslo", activity.findViewById<TextView>(R.id.section_1_title_text).text.toString())
        // Only non-emptiness is checked, since the season text depends on the clock at run time.
        assertTrue(activity.findViewById<TextView>(R.id.season_value).text.isNotEmpty())

        shadowOf(activity).clickMenuItem(R.id.rename)
        // The latest alert dialog is taken to be the rename dialog, and its view is cast straight
        // to the text field holding the current name.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = shadowOf(dialog).view as EditText
        assertEquals("Oslo", input.text.toString())
        input.setText("Cabin")
        // The positive button commits the name, and idling lets the change reach both the info
        // cache and the title before they are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Cabin", LocationInfoCache.get(id).name)
        assertEquals("Cabin", activity.findViewById<TextView>(R.id.section_1_title_text).text.toString())

        // Leaving by back finishes the screen with a result that carries the id and a renamed flag
        // set to true.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(id, result.getStringExtra("extra_location_id"))
        assertTrue(result.getBooleanExtra("extra_location_renamed", false))
    }

    /**
     * The phone turned while the landscape picker was open: the screen comes back re-created, and
     * the landscape picked is set for the location (its shown name waits on the landscapes' infos,
     * which other tests of the run may leave unloaded).
     */
    @Test
    fun aLandscapePickedAfterATurnIsSetForTheLocation() {
        YoModel.locationManager.start()
        val id = "gn:3143244"
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        val controller = Robolectric.buildActivity(LocationPropertiesActivity::class.java, Intent().putExtra("extra_location_id", id)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().findViewById<View>(R.id.landscape_button).performClick()
        // The picker's start request is kept so that its result can be delivered later, after the
        // screen is re-created.
        val pick = shadowOf(controller.get()).nextStartedActivityForResult

        // Re-creating the activity stands for the turn of the phone. The result then goes to the
        // new instance, and passing the original intent lets Robolectric match it to the request
        // that started the picker.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The picked landscape comes back under this extra key, as the picker would send it.
        val picked = Intent().putExtra("selectedLandscapeId", "com.yowindow.town")
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.yowindow.town", LocationInfoCache.get(id).landscapeId)
    }

    @Test
    fun showsTheNameOfTheLocationsServerLandscape() {
        YoModel.locationManager.start()
        val id = "gn:2643743"
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))

        val intent = Intent().putExtra("extra_location_id", id)
        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        val name = activity.findViewById<TextView>(R.id.landscape_value)
        // The landscape name arrives through loads that idling alone may not finish. The loop
        // idles and sleeps for up to ten seconds, and the assertion after it reports the last text
        // seen.
        val deadline = System.currentTimeMillis() + 10_000
        while (name.text.toString() != "Landscape 1717" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals("Landscape 1717", name.text.toString())
    }

    /**
     * The home's "Use current location" switch, with no location permission held, asks for it
     * first and turns the current location on once it is granted.
     */
    @Test
    fun useCurrentLocationAsksForTheLocationPermissionFirst() {
        val manager = YoModel.locationManager
        manager.start()
        val id = "gn:2964574"
        val task = LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" })
        local.run(task)
        // task.info must be non-null after the load; the location becomes home with geo-location
        // off, so the switch starts unchecked.
        manager.selectHomeLocation(checkNotNull(task.info))
        manager.setGeoLocationOn(false)
        manager.apply()

        val intent = Intent().putExtra("extra_location_id", id)
        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.location_switch).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A recorded permission request shows that the click asked first, and the setting stays
        // off until the permission result arrives.
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull(request)
        assertFalse(manager.isGeoLocationOn())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // The result is delivered by hand. A fresh IntArray is all zeros, which equals
        // PERMISSION_GRANTED, so every requested permission reads as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.isGeoLocationOn())
        // Geo-location lives in the shared location manager, so it is turned off again to leave
        // later tests unaffected.
        manager.setGeoLocationOn(false)
        manager.apply()
    }

    /**
     * With the location permission taken back in the system settings, the home's "Use current
     * location" shows off, and turning it on asks for the permission again.
     */
    @Test
    fun useCurrentLocationShowsOffWhileThePermissionIsTakenBack() {
        val app = RuntimeEnvironment.getApplication()
        val manager = YoModel.locationManager
        manager.start()
        val id = "gn:2964574"
        val task = LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" })
        local.run(task)
        manager.selectHomeLocation(checkNotNull(task.info))
        manager.setGeoLocationOn(true)
        manager.apply()
        // Geo-location is stored as on while both location permissions are denied, so the switch
        // should show the permission rather than the stored setting.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)

        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, Intent().putExtra("extra_location_id", id)).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // The switch view may not exist right after setup, so the loop waits until it is found.
        while (activity.findViewById<YoSwitch>(R.id.location_switch) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val switch = activity.findViewById<YoSwitch>(R.id.location_switch)
        assertFalse(switch.isChecked2)
        switch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(shadowOf(activity).lastRequestedPermission)
        manager.setGeoLocationOn(false)
        manager.apply()
    }

    /**
     * The season row names the climate's season on the place's date and the app's clock: 01:00 on
     * 20 March in Tokyo starts summer there, while it is still 19 March in GMT.
     */
    @Test
    fun showsTheSeasonOfThePlacesDate() {
        YoModel.locationManager.start()
        val id = "gn:1850147"
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        // 16:00 GMT on 19 March 2028, plus Tokyo's nine hours, gives 01:00 on 20 March, which is
        // the date the season row must use.
        TimeUtils.setCurrentTime(TimeUtils.toMillis(2028, 3, 19, 16, 0, 0))
        try {
            val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, Intent().putExtra("extra_location_id", id)).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Summer", activity.findViewById<TextView>(R.id.season_value).text.toString())
        } finally {
            // The clock is set back in finally, so a failed assertion does not leave the fixed
            // time for later tests.
            TimeUtils.setCurrentTime(0L)
        }
    }
}
