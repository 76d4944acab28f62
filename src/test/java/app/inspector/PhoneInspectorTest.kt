/*
 * Builds a renderer with a LandscapeStage, a skin manager with one 12-point font for all its
 * styles, and a 512 by 512 UI texture with a small hand-written atlas. openInspector loads a
 * location's info and current weather through the local server rule, selects that location, builds
 * a MomentModel and adds a PhoneInspector over it to the stage. Tests read what the inspector
 * shows by walking its display tree with texts(). Each test removes the inspector in a finally
 * block, and any test that changes the time format or a cached weather report puts it back there
 * too.
 */
package app.inspector

import android.app.Application
import android.os.Looper
import app.time.CurrentTimeFormat
import app.weather.settings.LocationWeatherSettings
import app.time.TimeFormat
import app.time.TimeFormatter
import app.ui.button.SkinManager
import core.AppHolder
import core.Platform
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import rs.lib.mp.json.JsonHelper
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import units.TemperatureFormatter
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import yo.lib.mp.model.location.StationInfo
import java.io.StringReader
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneInspectorTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * The factory makes the renderer's stage a LandscapeStage, which is why the cast on the next
     * field holds.
     */
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
    })
    private val stage = renderer.stage as LandscapeStage
    private val font = FontStyle("sans-serif", 12)

    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // The skin builds nothing, but each of its font styles is set, so any code that reads the
        // skin's fonts finds one.
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }.also {
            it.smallFontStyle = font
            it.largeFontStyle = font
            it.ampmFontStyle = font
            it.smallTimeFontStyle = font
            it.hugeFontStyle = font
        }
        val texture = MpTexture("ui", renderer.textureManager, 512, 512, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        // Lays out five 8 by 8 regions in one row at x = i * 8: reserved at 0, arrow1 at 8,
        // sunrise at 16, sunset at 24 and antenna at 32.
        val regions = listOf("reserved", "arrow1", "sunrise", "sunset", "antenna").withIndex()
            .joinToString("") { (i, name) -> """<SubTexture name="$name" x="${i * 8}" y="0" width="8" height="8"/>""" }
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        // The font manager draws from the same atlas as the UI.
        renderer.fontManager.setTexture(stage.uiAtlas)
    }

    /**
     * Collects text depth first in child order, so first() gives the first text field in the tree.
     * A TextField gives its own text and is not searched further; any other leaf adds nothing.
     */
    private fun texts(o: DisplayObject): List<String> = when (o) {
        is TextField -> listOf(o.text)
        is DisplayContainer -> o.children.flatMap { texts(it) }
        else -> emptyList()
    }

    /**
     * Defaults to Berlin, "gn:2950159". The location manager is started before the loads. The
     * location info is loaded before the current weather, and both before the location is
     * selected.
     */
    private fun openInspector(id: String = "gn:2950159"): PhoneInspector {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        local.run(WeatherLoadTask(WeatherRequest(id, "current").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select(id)
        shadowOf(Looper.getMainLooper()).idle()
        val model = MomentModel(location, "test")
        // The model validates on the main thread's deferred queue; run it now.
        Platform.mainThreadController().deferrer.scheduleApply()
        val inspector = PhoneInspector(model)
        inspector.fontStyle = font
        inspector.smallFontStyle = font
        inspector.hugeFontStyle = font
        inspector.windFontStyle = font
        inspector.setSize(360f, 200f)
        stage.addChild(inspector)
        // Runs what adding the inspector to the stage posted, so its labels hold text before a
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle()
        return inspector
    }

    @Test
    fun inspectorShowsTheMomentsWeather() {
        val inspector = openInspector()
        val location = inspector.momentModel.location
        try {
            val weather = location.weather.current.weather
            assertFalse(weather.temperature.isNan)
            // The temperature label must match formatTemperature with false as its second
            // argument.
            assertEquals(WeatherUtil.formatTemperature(weather, false), inspector.getTemperatureLabel().text)
            assertTrue(texts(inspector).toString(), WeatherUtil.formatHumidity(weather) in texts(inspector))
            // the sky in words, and the humidity a share of at most 100
            assertTrue(texts(inspector).toString(), WeatherUtil.formatDescription(weather).isNotEmpty() && WeatherUtil.formatDescription(weather) in texts(inspector))
            assertTrue(weather.humidity.value <= 100f)
        } finally {
            stage.removeChild(inspector)
        }
    }

    @Test
    fun inspectorNamesTheFeltTemperatureTheHumidityAndTheDewPoint() {
        val inspector = openInspector()
        try {
            val shown = texts(inspector)
            for (name in listOf("Feels like ", "Humidity ", "Dew point ")) {
                // Each row starts with its name followed by a space, so matching on the prefix
                // ignores the value after it.
                assertTrue(shown.toString(), shown.any { it.startsWith(name) })
            }
        } finally {
            stage.removeChild(inspector)
        }
    }

    @Test
    fun inspectorTimeFollowsTheTimeFormat() {
        val inspector = openInspector()
        val moment = inspector.momentModel.moment
        // 15 * 3,600,000 ms is 15 hours after the local day's start, so the hour is 15:00.
        moment.setLocalTimeMs(moment.getLocalDayStartMs() + 15 * 3_600_000L)
        moment.apply()
        val before = CurrentTimeFormat.format
        try {
            TimeFormatter.setFormat(checkNotNull(TimeFormat.create("H:mm:ss")))
            shadowOf(Looper.getMainLooper()).idle()
            // The hour is the first text of the time label: "H:mm:ss" gives "15" and "h:mm:ss"
            // gives "3".
            assertEquals("15", texts(checkNotNull(inspector.getTimeLabel())).first())
            TimeFormatter.setFormat(checkNotNull(TimeFormat.create("h:mm:ss")))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("3", texts(checkNotNull(inspector.getTimeLabel())).first())
        } finally {
            // The earlier format is restored by writing CurrentTimeFormat.format directly.
            CurrentTimeFormat.format = before
            stage.removeChild(inspector)
        }
    }

    @Test
    fun inA12HourFormatTheSunsetIsAnAfternoonTime() {
        val before = CurrentTimeFormat.format
        // The 12-hour format is set before openInspector, so the inspector is built with it from
        // the start.
        TimeFormatter.setFormat(checkNotNull(TimeFormat.create("h:mm:ss")))
        val inspector = openInspector()
        try {
            // Berlin's sunrise and sunset, as the inspector's rows show them
            val shown = texts(inspector)
            // matches needs the whole text, such as "6:42 am", to fit the pattern.
            assertTrue(shown.toString(), shown.any { Regex("\\d{1,2}:\\d\\d am").matches(it) })
            assertTrue(shown.toString(), shown.any { Regex("\\d{1,2}:\\d\\d pm").matches(it) })
        } finally {
            CurrentTimeFormat.format = before
            stage.removeChild(inspector)
        }
    }

    /**
     * A station chosen for Oxford's current weather: a forecast hour shows the forecast provider's
     * name in the source row, not the station's.
     */
    @Test
    fun aForecastHourNamesTheForecastProviderNotTheStation() {
        val inspector = openInspector("gn:2640729")
        val settings = LocationWeatherSettings()
        settings.setLocationId("gn:2640729")
        try {
            // Picks the Oxford Airport METAR station for the location's current weather. The
            // forecast is then loaded through createWeatherRequest, so the request is made from
            // the location's settings.
            settings.onStationSelected("metar", StationInfo.fromJson(Json.parseToJsonElement(
                """{"id":"OXFO","name":"Oxford Airport","type":"metar","provider":"metar","latitude":"51.84","longitude":"-1.26"}""").jsonObject), true)
            local.run(WeatherLoadTask(YoModel.locationManager.createWeatherRequest("gn:2640729", "forecast").also { it.clientItem = "test" }))
            shadowOf(Looper.getMainLooper()).idle()
            // Running the looper, then the deferred queue, then the looper again lets posted
            // updates run, the model validate, and anything the validation posts run too.
            Platform.mainThreadController().deferrer.scheduleApply()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(texts(inspector).toString(), "Oxford Airport" in texts(inspector))
            val moment = inspector.momentModel.moment
            // Moves the moment 6 * 3,600,000 ms, six hours later, to a forecast hour.
            moment.setLocalTimeMs(moment.getLocalTimeMs() + 6 * 3_600_000L)
            moment.apply()
            shadowOf(Looper.getMainLooper()).idle()
            Platform.mainThreadController().deferrer.scheduleApply()
            shadowOf(Looper.getMainLooper()).idle()
            // The short name of the moment's weather provider is the one expected in the source
            // row; checkNotNull fails the test if no provider is set.
            val provider = WeatherManager.getShortProviderName(checkNotNull(inspector.momentModel.weather.providerId))
            assertFalse(texts(inspector).toString(), "Oxford Airport" in texts(inspector))
            assertTrue(texts(inspector).toString(), provider in texts(inspector))
        } finally {
            // Resetting the current provider keeps the station choice out of the later tests.
            settings.resetProvider("current")
            stage.removeChild(inspector)
        }
    }

    /**
     * A current report of only a temperature, shown in the device's units (an earlier start of the
     * app in this JVM leaves them US); the server's report is put back for the tests after it.
     */
    @Test
    fun aReportWithoutWindShowsNoWind() {
        val inspector = openInspector()
        val request = YoModel.locationManager.createWeatherRequest("gn:2950159", "current")
        // Keeps the server's report, which may be null, so it can be put back in the finally
        // block.
        val served = WeatherManager.cache.getRecord(request, false)?.json
        try {
            // The report has an update time of now and a temperature of -7.3, with no wind.
            WeatherManager.cache.putDownloadResult(request, JsonHelper.parseObject("""{"weather":{"updateTime":{"value":"${Instant.now()}"},"temperature":{"value":"-7.3"}}}"""), null)
            shadowOf(Looper.getMainLooper()).idle()
            Platform.mainThreadController().deferrer.scheduleApply()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(TemperatureFormatter.formatValue("temperature", -7.3f, false), inspector.getTemperatureLabel().text)
            // The wind view is looked for among the children of each page, and each page is cast
            // to DisplayContainer.
            val wind = checkNotNull(inspector.getPagesContainer().children.flatMap { (it as DisplayContainer).children }.filterIsInstance<WindView>().firstOrNull())
            // Speed, direction, unit and arrow must all be hidden.
            assertEquals(listOf(false, false, false, false), listOf(wind.speedLabel, wind.directionLabel, wind.unitLabel, wind.arrow).map { it.isVisible })
        } finally {
            WeatherManager.cache.putDownloadResult(request, served, null)
            stage.removeChild(inspector)
        }
    }

    /** A calm report, then a variable wind of 3 m/s: the speed shows in the unit label beside "Variable". */
    @Test
    fun aVariableWindAfterACalmShowsItsSpeed() {
        val inspector = openInspector()
        val request = YoModel.locationManager.createWeatherRequest("gn:2950159", "current")
        val served = WeatherManager.cache.getRecord(request, false)?.json
        // Puts a report with temperature 5 and the given wind into the cache, then runs the same
        // looper, deferred queue and looper steps as above.
        fun serve(speed: String, direction: String) {
            WeatherManager.cache.putDownloadResult(request, JsonHelper.parseObject("""{"weather":{"updateTime":{"value":"${Instant.now()}"},"temperature":{"value":"5"},"wind":{"speed":{"value":"$speed"},"direction":{"value":"$direction"}}}}"""), null)
            shadowOf(Looper.getMainLooper()).idle()
            Platform.mainThreadController().deferrer.scheduleApply()
            shadowOf(Looper.getMainLooper()).idle()
        }
        try {
            // Serving the calm report first makes the variable report arrive after a calm one,
            // which is the case this test checks.
            serve("calm", "0")
            serve("3", "variable")
            val wind = checkNotNull(inspector.getPagesContainer().children.flatMap { (it as DisplayContainer).children }.filterIsInstance<WindView>().firstOrNull())
            assertEquals("Variable", wind.directionLabel.text)
            assertTrue(wind.unitLabel.isVisible)
            // With a variable direction the speed of 3 shows in the unit label, as formatValue
            // gives it for "wind_speed" with true as its last argument.
            assertEquals(TemperatureFormatter.formatValue("wind_speed", 3f, true), wind.unitLabel.text)
        } finally {
            WeatherManager.cache.putDownloadResult(request, served, null)
            stage.removeChild(inspector)
        }
    }
}
