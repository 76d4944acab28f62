/*
 * Tests WeatherSettingsViewModel on a selected place whose forecast provider is yrno. The location
 * item shows the place's name and "Default / Yr.no", and the water item starts disabled.
 * askForecaProvider asks a question naming the place. resetToDefaults changes the summary to
 * "Default" and enables the water item, and clicking property 1 emits one action with request code
 * 2. The global current and forecast providers are reset in finally.
 */
package app.weather.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherSettingsViewModelTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun settingsShowTheCitysProvidersAndOpenTheirScreens() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2950159").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:2950159")
        val info = LocationInfoCache.get("gn:2950159")
        info.setProviderId("forecast", "yrno")
        val model = WeatherSettingsViewModel()
        val codes = ArrayList<Int>()
        // Collects each action event's request code in order, so the final list check also proves
        // that only one action was sent.
        model.actionEvent.add { codes.add(it.requestCode) }
        var asked: String? = null
        // Keeps the message of the last question asked.
        model.useProviderListener = { asked = it.message }
        model.onViewCreated()
        try {
            assertEquals(info.name, model.locationItem.value.title)
            assertEquals("Default / Yr.no", model.locationItem.value.summary)
            assertFalse(model.waterItem.value.isEnabled())
            // The city's own forecast provider is not Foreca: the user is asked before it is reset.
            model.askForecaProvider()
            assertTrue(checkNotNull(asked).contains(info.name))
            model.resetToDefaults()
            assertEquals("Default", model.locationItem.value.summary)
            assertTrue(model.waterItem.value.isEnabled())
            model.onPropertyClick(1)
            // Exactly one action, with request code 2, follows the click.
            assertEquals(listOf(2), codes)
        } finally {
            WeatherManager.setProviderId("current", null)
            WeatherManager.setProviderId("forecast", null)
        }
    }
}
