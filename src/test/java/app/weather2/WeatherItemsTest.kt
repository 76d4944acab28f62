/*
 * Builds a landscape stage with a minimal UI atlas and font, loads location info and current
 * weather for one location id, and checks that each weather item shows what the matching
 * WeatherUtil or model formatter gives once it is attached through the Orientation inspector. The
 * @Before method does all shared setup in a fixed order: attach the app, build the renderer and
 * stage, set up the atlas and font, load and select the location, idle the main looper, then build
 * the MomentModel and the inspector. Each test attaches a fresh item and reads its view's text.
 */
package app.weather2

import android.app.Application
import android.os.Looper
import app.time.CurrentTimeFormat
import app.time.formatTimeOptions
import app.ui.button.PressButton
import app.ui.button.SkinManager
import core.AppHolder
import core.Platform
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.ui.LabelledRow
import textures.TextureAtlas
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
import java.io.StringReader
import kotlin.math.roundToInt

/** Each item, attached to a stage, shows its part of New York's loaded weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherItemsTest {
    /**
     * The rule's run method executes the location and weather load tasks in setup.
     */
    @get:Rule
    val local = LocalServerRule()
    private lateinit var stage: LandscapeStage
    private lateinit var model: MomentModel
    private lateinit var inspector: Orientation

    @Before
    fun loadWeather() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        stage = renderer.stage as LandscapeStage
        // The hit tester needs a root control, and a SkinManager whose buildSkin does nothing
        // serves as one without building a skin.
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }
        val texture = MpTexture("ui", renderer.textureManager, 64, 64, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        // Each name becomes one SubTexture element, joined with no separator. All five map to the
        // same 8x8 corner of the texture, so the atlas has an entry under every one of these
        // names.
        val art = listOf("reserved", "arrow1", "sunrise", "sunset", "antenna").joinToString("") { """<SubTexture name="$it" x="0" y="0" width="8" height="8"/>""" }
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$art</TextureAtlas>")), 0)
        // The font manager takes its texture from the same atlas, so text sprites and UI art share
        // one texture.
        renderer.fontManager.setTexture(stage.uiAtlas)
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:5128581").also { it.clientItem = "test" }))
        local.run(WeatherLoadTask(WeatherRequest("gn:5128581", "current").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:5128581")
        YoModel.locationManager.selectLocation("gn:5128581")
        // Runs the work queued on the main looper by the loads and selection, so it has taken
        // effect before MomentModel reads the location.
        shadowOf(Looper.getMainLooper()).idle()
        model = MomentModel(location, "test")
        Platform.mainThreadController().deferrer.scheduleApply()
        val font = FontStyle("sans-serif", 12)
        // All three font slots share one sans-serif style of size 12, so every item has a font
        // whichever slot it uses.
        inspector = Orientation(model).apply { temperatureFontStyle = font; smallFontStyle = font; buttonFontStyle = font }
    }

    /**
     * Attaches the item to the inspector and stage and returns its view as a container. Callers
     * cast it again when the item's view is a TextField or PressButton.
     */
    private fun show(item: WeatherItem): DisplayContainer {
        item.attach(inspector, stage)
        return item.view as DisplayContainer
    }

    /**
     * Text of the i-th child, the first by default. That child must be a TextField, or the cast
     * throws ClassCastException.
     */
    private fun text(view: DisplayContainer, i: Int = 0) = (view.getChildAt(i) as TextField).text

    @Test
    fun temperatureItemShowsTheMomentsTemperature() {
        val item = TemperatureItem()
        assertEquals(WeatherUtil.formatTemperature(model.weather, false, false), (show(item) as TextField).text)
        item.detach()
        // A null parent after detach shows that detaching takes the view off the stage.
        assertEquals(null, item.view.parent)
    }

    @Test
    fun humidityItemShowsTheHumidity() {
        assertEquals(WeatherUtil.formatHumidity(model.weather), (show(HumidityItem()) as TextField).text)
    }

    @Test
    fun feelsLikeItemShowsTheFeltTemperature() {
        assertEquals(WeatherUtil.formatFeelsLike(model.weather), (show(FeelsLikeItem()) as TextField).text)
    }

    @Test
    fun pressureItemShowsThePressure() {
        assertEquals("Pressure " + WeatherUtil.formatPressureValue(model.weather), text(show(PressureItem())))
    }

    @Test
    fun moonPhaseItemShowsThePhase() {
        // The phase fraction is shown as a rounded percent. For example, phase 0.456 gives 45.6,
        // which rounds to 46, so the label reads "Moon Phase 46%".
        val percent = (model.astro.sunMoonState.phase * 100).roundToInt()
        assertEquals("Moon Phase $percent%", text(show(MoonPhaseItem())))
    }

    @Test
    fun sunTimesItemShowsTheSunrise() {
        // The sunrise sits in the label of the container's first child, a LabelledRow, formatted
        // by the current time format.
        val sunrise = (show(SunTimesItem()).getChildAt(0) as LabelledRow).getLabel().text
        assertEquals(CurrentTimeFormat.format.formatTimeOptions(model.day.sunRiseSetTime.riseTime, false, true), sunrise)
    }

    @Test
    fun locationItemShowsTheSelectedPlace() {
        assertEquals("New York", (show(LocationItem()) as TextField).text)
    }

    @Test
    fun antennaLinkButtonNamesTheProvider() {
        val button = show(AntennaLinkButton()) as PressButton
        // The expected label is the short provider name for "metar", so the loaded current weather
        // has to carry that provider.
        assertEquals(WeatherManager.getShortProviderName("metar"), button.getOrCreateLabel().text)
    }
}
