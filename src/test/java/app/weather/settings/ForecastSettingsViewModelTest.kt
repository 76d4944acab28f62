/*
 * Tests ForecastSettingsViewModel against a place loaded from the local server and selected. With
 * no arguments a pick goes to the global forecast provider in WeatherManager; with
 * extra_location_id it goes to that place's cached info. Picking Default after Foreca leaves the
 * place's forecast request with no provider id. Picking Default while the place and global
 * providers differ raises a question naming the default service. Each test resets the global
 * forecast provider in finally, since that setting outlives the test.
 */
package app.weather.settings

import common.Bundle2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class ForecastSettingsViewModelTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun pickedForecastProviderIsAppliedGloballyOrToTheLocation() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:1273294").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:1273294")
        try {
            val model = ForecastSettingsViewModel()
            // With null arguments the model works on the global setting, not on a place.
            model.applyArguments(null)
            val items = model.getItems()
            // With no provider chosen, the first item is Default and starts selected.
            assertEquals("Default", items[0].getName())
            assertTrue(items[0].isSelected)
            model.onItemSelected(items.first { it.getProviderId() == "foreca" })
            // Applying the Foreca pick returns false and raises no question, unlike the Default
            // pick in the last test, which returns true while asking.
            assertFalse(model.applyChanges())
            assertEquals("foreca", WeatherManager.getProviderId("forecast"))

            val forLocation = ForecastSettingsViewModel()
            // The location id argument makes the pick apply to that place's info instead of the
            // global setting.
            forLocation.applyArguments(Bundle2(mapOf("extra_location_id" to "gn:1273294")))
            var applied = false
            // onApplied shows that applyChanges finished applying the per-place choice.
            forLocation.onApplied = { applied = true }
            forLocation.onItemSelected(forLocation.getItems().first { it.getProviderId() == "yrno" })
            forLocation.applyChanges()
            assertTrue(applied)
            assertEquals("yrno", LocationInfoCache.get("gn:1273294").getProviderId("forecast"))
        } finally {
            WeatherManager.setProviderId("forecast", null)
        }
    }

    @Test
    fun choosingDefaultAgainLeavesTheForecastProviderToTheServer() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:1273294").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:1273294")
        // Clears the place's own provider so only the global choice decides the request.
        LocationInfoCache.get("gn:1273294").setProviderId("forecast", null)
        try {
            // Each pick uses a fresh view model: first Foreca, then Default again.
            for (id in listOf("foreca", "default")) {
                val model = ForecastSettingsViewModel()
                model.applyArguments(null)
                model.onItemSelected(model.getItems().first { it.getProviderId() == id })
                model.applyChanges()
            }
            // the place's forecast is asked for with no provider, not with provider=default
            assertNull(YoModel.locationManager.createWeatherRequest("gn:1273294", "forecast", null).providerId)
        } finally {
            WeatherManager.setProviderId("forecast", null)
        }
    }

    @Test
    fun theQuestionForDefaultNamesTheDefaultService() {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:1273294").also { it.clientItem = "test" }))
        YoModel.locationManager.selectLocation("gn:1273294")
        // The place asks for openweathermap while the global choice is Foreca, so picking Default
        // raises a question.
        LocationInfoCache.get("gn:1273294").setProviderId("forecast", "openweathermap")
        WeatherManager.setProviderId("forecast", "foreca")
        try {
            val model = ForecastSettingsViewModel()
            model.applyArguments(null)
            var question: String? = null
            model.onQuestion = { question = it.message }
            model.onItemSelected(model.getItems().first { it.getProviderId() == "default" })
            assertTrue(model.applyChanges())
            assertEquals("Do you want to use \"Yr.no\" for \"${LocationInfoCache.get("gn:1273294").name}\"?", question)
        } finally {
            // The place's provider is cleared too, since it was set at the start of this test.
            LocationInfoCache.get("gn:1273294").setProviderId("forecast", null)
            WeatherManager.setProviderId("forecast", null)
        }
    }
}
