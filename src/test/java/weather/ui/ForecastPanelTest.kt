/*
 * Shows a forecast panel for a place and checks its day tiles: their count, the first tile's
 * label, a place switch and the right-to-left layout. showPanel builds a landscape stage whose
 * skin manager dresses every DayTile with fonts and a lock skin. It loads place info and forecast
 * through the local server rule, then adds a ForecastPanel with a time bar at 300 UI units wide.
 * After layout it hands the tiles it finds to the test. The panel leaves the stage in a finally
 * block.
 */
package weather.ui

import android.app.Application
import android.os.Looper
import app.timebar.TimeBar
import app.ui.button.BaseController
import app.ui.button.SkinManager
import geom.Vector2
import graphics.sprite.FontStyle
import i18n.Localizer
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import java.io.StringReader
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ForecastPanelTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Collects every DayTile below c, depth first in child order, descending into nested
     * containers.
     */
    private fun tilesIn(c: DisplayContainer): List<DayTile> =
        c.children.flatMap { if (it is DayTile) listOf(it) else if (it is DisplayContainer) tilesIn(it) else emptyList() }

    private fun showPanel(id: String, test: (Location, List<DayTile>) -> Unit) {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val stage = renderer.stage as LandscapeStage
        val font = FontStyle("sans-serif", 12)
        val skins = object : SkinManager() {
            override fun buildSkin() {
            }
        }
        // Registered under "DayTile", the handler runs for each tile the panel makes, as those
        // tiles are not built by the test.
        skins.register(object : SkinManager.SkinHandler() {
            override fun apply(control: BaseController) {
                val tile = control as DayTile
                tile.smallFontStyle = font
                tile.mediumFontStyle = font
                tile.setSkin(Sprite2(stage.uiAtlas.getTexture("lock")))
            }
        }, "DayTile")
        stage.hitTester.rootControl = skins
        val texture = MpTexture("ui", renderer.textureManager, 64, 8, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        val regions = listOf("reserved", "lock", "weather_icon1", "weather_icon2").withIndex()
            .joinToString("") { (i, name) -> """<SubTexture name="$name" x="${i * 8}" y="0" width="8" height="8"/>""" }
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        renderer.fontManager.setTexture(stage.uiAtlas)
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        local.run(WeatherLoadTask(WeatherRequest(id, "forecast").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select(id)
        shadowOf(Looper.getMainLooper()).idle()
        val panel = ForecastPanel(location)
        panel.timeBar = TimeBar(location, MomentModel(location, "test"))
        stage.addChild(panel)
        // 300 scaled by the stage's UI scale, for example 600 at scale 2.
        panel.width = 300 * stage.uiManager.scale
        panel.validate()
        // The looper is idled after validate as well, before the tiles are collected.
        shadowOf(Looper.getMainLooper()).idle()
        try {
            test(location, tilesIn(panel))
        } finally {
            stage.removeChild(panel)
        }
    }

    @Test
    fun panelShowsATilePerForecastDayStartingWithToday() {
        showPanel("gn:3435910") { location, tiles ->
            assertTrue(tiles.size > 3)
            // One tile for each day the forecast counts.
            assertEquals(location.weather.forecast.findForecastDayCount(), tiles.size)
            // The first tile's temperature label reads the localized "Today" instead of a
            // temperature.
            assertEquals(Localizer.get("Today"), tiles[0].temperatureLabel.text)
            assertTrue(tiles[1].temperatureLabel.text, tiles[1].temperatureLabel.text.any { it.isDigit() })
        }
    }

    @Test
    fun lastDayPastThreeInTheAfternoonHasItsTile() {
        // The stand-in's forecast ends 144 h after the current hour: a served place where that is 16:00-23:00
        val id = when (java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).hour) {
            in 6..12 -> "gn:2147714"
            in 13..14 -> "gn:1835848"
            in 15..20 -> "gn:2988507"
            in 3..5 -> "gn:3530597"
            else -> "gn:3435910"
        }
        // Seven tiles, so the last day, past three in the afternoon, keeps its tile.
        showPanel(id) { _, tiles -> assertEquals(7, tiles.size) }
    }

    @Test
    fun tilesOfAPlaceShownAfterAnotherTakeItsHourOfTheDay() {
        showPanel("gn:3435910") { location, tiles ->
            // Buenos Aires (-3), then Sydney (+11): tomorrow's tile is this hour of tomorrow there
            local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2147714").also { it.clientItem = "test" }))
            local.run(WeatherLoadTask(WeatherRequest("gn:2147714", "forecast").also { it.clientItem = "test" }))
            // A second place is selected in the same panel, which is laid out again below.
            location.select("gn:2147714")
            shadowOf(Looper.getMainLooper()).idle()
            var panel: DisplayObject? = tiles[0]
            // Walks up from the first tile to the enclosing panel.
            while (panel !is ForecastPanel) panel = panel!!.parent
            panel.validate()
            val tomorrow = tilesIn(panel)[1].getMoment().gmt
            // Tomorrow's tile must lie within 120 000 ms, two minutes, of now plus a day; on
            // failure the message shows its instant.
            assertTrue(java.time.Instant.ofEpochMilli(tomorrow).toString(), abs(tomorrow - TimeUtils.now() - TimeUtils.DAY_MS) < 120_000)
        }
    }

    @Test
    fun inArabicTodaysTileStandsAtTheRightEndOfThePanel() {
        Localizer.setLocaleId("ar")
        try {
            showPanel("gn:3435910") { _, tiles ->
                var panel: DisplayObject? = tiles[0]
                while (panel !is ForecastPanel) panel = panel!!.parent
                // Global x of the first tile's right edge.
                val todayRight = tiles[0].localToGlobal(Vector2(tiles[0].width, 0f))
                assertTrue(tiles[0].isVisible)
                assertEquals(panel.width, todayRight.x, 1f)
            }
        } finally {
            // Restores English even when the test fails, since the locale is global.
            Localizer.setLocaleId("en")
        }
    }
}
