/*
 * Exercises a single forecast day tile on a landscape stage: its temperature label, a tap that
 * selects its day, the selection underline and its location listener. Each test builds a renderer,
 * an empty skin manager as root control, a 64x8 UI atlas with four 8x8 regions and fonts. It
 * starts the location manager and loads the place's info through the local server rule before
 * selecting it. A stub WeatherPanel gives the tile its location, the panel's day moment, the
 * temperature flag and a click callback. The tile is sized 100x100 and removed from the stage in a
 * finally block.
 */
package weather.ui

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import app.ui.button.SkinManager
import color.HslColor
import graphics.sprite.FontStyle
import input.TouchMotionEvent
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.Holder
import textures.TextureAtlas
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DayTileTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun forecastTileShowsItsDaysTemperatureAndATapSelectsTheDay() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val stage = renderer.stage as LandscapeStage
        val font = FontStyle("sans-serif", 12)
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }
        val texture = MpTexture("ui", renderer.textureManager, 64, 8, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        // Regions lie side by side: reserved at x 0, lock at 8, weather_icon1 at 16, weather_icon2
        // at 24.
        val regions = listOf("reserved", "lock", "weather_icon1", "weather_icon2").withIndex()
            .joinToString("") { (i, name) -> """<SubTexture name="$name" x="${i * 8}" y="0" width="8" height="8"/>""" }
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        renderer.fontManager.setTexture(stage.uiAtlas)
        YoModel.locationManager.start()
        // Place info, then the forecast, are loaded through the rule before the location selects
        // the place.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:1850147").also { it.clientItem = "test" }))
        local.run(WeatherLoadTask(WeatherRequest("gn:1850147", "forecast").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:1850147")
        shadowOf(Looper.getMainLooper()).idle()
        // The panel's selected day; a tap on a tile should copy the tile's day into it.
        val dayMoment = Moment()
        var clicked: DayTile? = null
        // Read by the stub on each call, so flipping it later changes what the tile shows after a
        // refresh.
        var temperatureShown = true
        val panel = object : WeatherPanel {
            override val tileGap = 2f
            override val resources get() = stage.uiAtlas
            override val hsl = HslColor()
            override fun isInteractive() = true
            override fun isPressedSkinEnabled() = false
            override fun getLocation() = location
            override fun getDayMoment() = dayMoment
            // Fails loudly if the tile ever asks for the next focus control.
            override fun getNextFocusControl(): Holder = error("the test moves no focus")
            override fun onTileFocusChanged(value: Boolean) {}
            override fun onTileRelease(tile: DayTile) {}
            override fun isTemperatureShown() = temperatureShown
            override fun onTileClick(tile: DayTile) {
                clicked = tile
            }
        }
        val tile = DayTile(panel)
        tile.smallFontStyle = font
        tile.mediumFontStyle = font
        // The 8x8 lock region serves as the tile's skin.
        tile.setSkin(Sprite2(stage.uiAtlas.getTexture("lock")))
        tile.setSize(100f, 100f)
        val moment = tile.getMoment()
        moment.timeZone = location.timeZone
        // Start of today in the place's time zone plus one day: a local now of 14:30 becomes 00:00
        // today, then 00:00 tomorrow.
        moment.localDay = TimeUtils.startOfDay(TimeUtils.toLocalTime(TimeUtils.now(), location.timeZone)) + TimeUtils.DAY_MS
        // The zone and day are set first, then applied together.
        moment.apply()
        stage.addChild(tile)
        shadowOf(Looper.getMainLooper()).idle()
        // validate lays the tile out before its label is read.
        tile.validate()
        try {
            assertTrue(tile.temperatureLabel.isVisible)
            assertTrue(tile.temperatureLabel.text, tile.temperatureLabel.text.any { it.isDigit() })
            // A down then an up at 50,50, the middle of the 100x100 tile, counts as a click.
            stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 50f, 50f, 0), 0L), 0L)
            stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 50f, 50f, 0), 0L), 0L)
            assertSame(tile, clicked)
            // The click copies the tile's local day into the panel's day moment.
            assertEquals(moment.localDay, dayMoment.localDay)
            temperatureShown = false
            // requestRefresh then validate makes the tile read isTemperatureShown again.
            tile.requestRefresh()
            tile.validate()
            assertFalse(tile.temperatureLabel.isVisible)
        } finally {
            // Removing the tile here detaches it even when an assertion fails.
            stage.removeChild(tile)
        }
    }

    @Test
    fun selectionUnderlineLiesAlongTheTilesBottom() {
        // The location is unused here.
        val (stage, _, tile) = forecastTile()
        stage.addChild(tile)
        shadowOf(Looper.getMainLooper()).idle()
        tile.validate()
        try {
            val underline = tile.children.filterIsInstance<Rectangle>().singleOrNull()
            assertNotNull("no underline among the tile's children", underline)
            // The underline's y is the tile's height less 3 scaled by the theme's dpi; at dpiScale
            // 2 and height 100 that is 94.
            assertEquals(tile.height - 3f * stage.getUiTheme().dpiScale, underline!!.y, 0.001f)
        } finally {
            stage.removeChild(tile)
        }
    }

    @Test
    fun tileLeavingTheStageWithItsRowStopsListeningToTheLocation() {
        val (stage, location, tile) = forecastTile()
        // The tile sits inside a plain container, so only the row is added and removed.
        val row = DisplayContainer()
        row.addChild(tile)
        stage.addChild(row)
        assertTrue(location.onChange.hasListeners())
        // Removing the row, not the tile, is enough to drop the tile's listener.
        stage.removeChild(row)
        assertFalse(location.onChange.hasListeners())
        // Re-adding the row makes the tile listen again.
        stage.addChild(row)
        try {
            assertTrue(location.onChange.hasListeners())
        } finally {
            stage.removeChild(row)
        }
    }

    /**
     * Builds the same stage, atlas, location and stub panel as the first test but loads no
     * forecast, always shows the temperature and ignores clicks; the tile is returned off the
     * stage.
     */
    private fun forecastTile(): Triple<LandscapeStage, Location, DayTile> {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val stage = renderer.stage as LandscapeStage
        val font = FontStyle("sans-serif", 12)
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }
        val texture = MpTexture("ui", renderer.textureManager, 64, 8, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        val regions = listOf("reserved", "lock", "weather_icon1", "weather_icon2").withIndex()
            .joinToString("") { (i, name) -> """<SubTexture name="$name" x="${i * 8}" y="0" width="8" height="8"/>""" }
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        renderer.fontManager.setTexture(stage.uiAtlas)
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:1850147").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:1850147")
        shadowOf(Looper.getMainLooper()).idle()
        val dayMoment = Moment()
        val panel = object : WeatherPanel {
            override val tileGap = 2f
            override val resources get() = stage.uiAtlas
            override val hsl = HslColor()
            override fun isInteractive() = true
            override fun isPressedSkinEnabled() = false
            override fun getLocation() = location
            override fun getDayMoment() = dayMoment
            override fun getNextFocusControl(): Holder = error("the test moves no focus")
            override fun onTileFocusChanged(value: Boolean) {}
            override fun onTileRelease(tile: DayTile) {}
            override fun isTemperatureShown() = true
            override fun onTileClick(tile: DayTile) {}
        }
        val tile = DayTile(panel)
        tile.smallFontStyle = font
        tile.mediumFontStyle = font
        tile.setSkin(Sprite2(stage.uiAtlas.getTexture("lock")))
        tile.setSize(100f, 100f)
        return Triple(stage, location, tile)
    }
}
