/*
 * Drives ForecastWeatherSettingsActivity under Robolectric against a LocalServerRule. Each test
 * loads a place's info, then either selects it or passes it in the intent, builds the activity and
 * pumps the main looper until its RecyclerView exists. The tests then read the
 * StationListAdapter's items, or click a provider row's radio button and press back, and check the
 * "forecast" provider id held by WeatherManager, also across a simulated restart and a recreate().
 * Tests that change that id set it back to null in finally, so the pick does not stay in the
 * WeatherManager singleton for the tests run after.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.alerts.StationListAdapter
import app.weather.settings.ProviderItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForecastWeatherSettingsActivityTest {
    /**
     * The rule's run(task) carries each load task through before the next line reads what it
     * loaded.
     */
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aUsaPlaceListsTheUsaForecastProviderOnce() {
        // The request's clientItem is set before the task runs; selectLocation then makes the
        // loaded place the one the screen opens for.
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:5128581").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:5128581")
        val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java).setup().get()
        // The 10-second deadline bounds the wait; if it passes with no list, findViewById returns
        // null and the next line fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        // The list comes once the host has loaded, which may take a few passes of the looper.
        while (activity.findViewById<RecyclerView>(R.id.recyclerView) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The real sleep gives work running off the main thread time to progress between
            // looper passes.
            Thread.sleep(5)
        }
        val items = (activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as StationListAdapter).getItems()
        // The "nws" provider must be among the ProviderItem rows exactly once: a missing row and a
        // duplicated row both fail.
        assertEquals(1, items.count { it is ProviderItem && it.getProviderId() == "nws" })
    }

    @Test
    fun theProviderChosenForAllPlacesIsKeptAfterARestart() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2643123").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:2643123")
        try {
            val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 10_000
            while (activity.findViewById<RecyclerView>(R.id.recyclerView) == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            // Measuring and laying out the list (1000 x 4000 px) makes it create view holders for
            // its rows; without layout findViewHolderForAdapterPosition returns null and
            // checkNotNull throws.
            list.measure(0, 0)
            list.layout(0, 0, 1000, 4000)
            // indexOfFirst gives -1 when there is no foreca row, which also leaves no view holder
            // and fails at checkNotNull.
            val foreca = (list.adapter as StationListAdapter).getItems().indexOfFirst { it is ProviderItem && it.getProviderId() == "foreca" }
            val row = checkNotNull(list.findViewHolderForAdapterPosition(foreca)).itemView
            assertTrue(row.findViewById<TextView>(R.id.title).text.isNotEmpty())
            row.findViewById<View>(R.id.radioButton).performClick()
            // The back press comes between the click and the checks, so the pick must be stored by
            // the time the screen starts finishing.
            activity.onBackPressed()
            assertEquals("foreca", WeatherManager.getProviderId("forecast"))
            assertTrue(activity.isFinishing)

            // a new process starts with no provider chosen and reads the stored options
            (WeatherManager::class.java.getDeclaredField("providerIds").apply { isAccessible = true }.get(WeatherManager) as MutableMap<*, *>).clear()
            YoModel.options = Options()
            // The second assertion holds only if the pick was written to the stored options, not
            // merely kept in memory.
            local.run(checkNotNull(YoModel.options.loadTask))
            assertEquals("foreca", WeatherManager.getProviderId("forecast"))
        } finally {
            // Runs even when an assertion fails, so no provider choice is left set.
            WeatherManager.setProviderId("forecast", null)
        }
    }
    @Test
    fun aPickMadeBeforeATurnIsSavedOnBack() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2643123").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:2643123")
        try {
            val controller = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java).setup()
            val deadline = System.currentTimeMillis() + 10_000
            while (controller.get().findViewById<RecyclerView>(R.id.recyclerView) == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            val list = controller.get().findViewById<RecyclerView>(R.id.recyclerView)
            list.measure(0, 0)
            list.layout(0, 0, 1000, 4000)
            val foreca = (list.adapter as StationListAdapter).getItems().indexOfFirst { it is ProviderItem && it.getProviderId() == "foreca" }
            checkNotNull(list.findViewHolderForAdapterPosition(foreca)).itemView.findViewById<View>(R.id.radioButton).performClick()

            // The back press goes to the new instance made by recreate(), so the pick made on the
            // old one has to carry over for the assertion to hold.
            controller.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            controller.get().onBackPressed()
            assertEquals("foreca", WeatherManager.getProviderId("forecast"))
        } finally {
            WeatherManager.setProviderId("forecast", null)
        }
    }

    @Test
    fun thePlaceInTheTitleStaysAfterATurn() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2643123").also { it.clientItem = "test" }))
        // Here the place arrives through the "extra_location_id" extra rather than through
        // selectLocation.
        val intent = Intent().putExtra("extra_location_id", "gn:2643123")
        val controller = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 10_000
        while (controller.get().findViewById<RecyclerView>(R.id.recyclerView) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val title = controller.get().title.toString()
        // Only the place suffix is checked; the text before " - " is taken as it is and compared
        // again after the turn.
        assertTrue(title.endsWith(" - Manchester"))

        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The title after recreate() must match the one captured before, character for character.
        assertEquals(title, controller.get().title.toString())
    }
}
