package yo.weather.ui.mp

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.alerts.StationListAdapter
import app.weather.settings.ProviderItem
import app.weather.settings.StationItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CurrentWeatherSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theScreenListsProvidersAndNearbyStationsAndSavesAPickedProviderOnBack() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:360630").also { it.clientItem = "test" }))
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity::class.java).putExtra("extra_location_id", "gn:360630")
        val activity = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as StationListAdapter
        val deadline = System.currentTimeMillis() + 10_000
        while (adapter.getItems().none { it is StationItem } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val items = adapter.getItems()
        assertEquals(WeatherManager.CURRENT_PROVIDERS.size + 1, items.count { it is ProviderItem })
        assertEquals(listOf("Cairo Airport", "Cairo Centre"), items.filterIsInstance<StationItem>().map { it.getName() })

        list.measure(0, 0)
        list.layout(0, 0, 1000, 8000)
        val metar = items.indexOfFirst { it is ProviderItem && it.getProviderId() == "metar" }
        checkNotNull(list.findViewHolderForAdapterPosition(metar)).itemView.findViewById<View>(R.id.radioButton).performClick()
        activity.onBackPressed()
        assertEquals("metar", LocationInfoCache.get("gn:360630").getProviderId("current"))
        assertTrue(activity.isFinishing)
    }
}
