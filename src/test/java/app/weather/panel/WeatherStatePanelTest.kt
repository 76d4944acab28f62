package app.weather.panel

import android.app.Application
import android.os.Looper
import app.download.NetworkMonitor
import app.ui.button.SkinManager
import core.Platform
import graphics.sprite.BlurFilter
import graphics.sprite.FontStyle
import i18n.Localizer
import landscape2.LandscapeStage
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
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherStatePanelTest {
    @get:Rule
    val local = LocalServerRule()

    private fun texts(o: DisplayObject): List<String> = when (o) {
        is BlurFilter -> listOf(o.text)
        is DisplayContainer -> o.children.flatMap { texts(it) }
        else -> emptyList()
    }

    @Test
    fun panelShowsThatTheLocationHasNoWeatherYet() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val stage = renderer.stage as LandscapeStage
        val font = FontStyle("sans-serif", 12)
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }.also {
            it.smallFontStyle = font
            it.mediumFontStyle = font
        }
        val texture = MpTexture("ui", renderer.textureManager, 64, 8, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        val regions = """<SubTexture name="reserved" x="16" y="0" width="8" height="8"/><SubTexture name="pencil" x="0" y="0" width="8" height="8"/><SubTexture name="reload" x="8" y="0" width="8" height="8"/>"""
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        renderer.fontManager.setTexture(stage.uiAtlas)
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2147714").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:2147714")
        shadowOf(Looper.getMainLooper()).idle()
        val model = MomentModel(location, "test")
        Platform.mainThreadController().deferrer.scheduleApply()
        val panel = WeatherStatePanel(model)
        stage.addChild(panel)
        shadowOf(Looper.getMainLooper()).idle()
        try {
            val expected = if (NetworkMonitor.isConnected()) "No weather" else "No connection"
            assertTrue(texts(panel).toString(), Localizer.get(expected) in texts(panel))
            assertTrue(panel.isVisible)
        } finally {
            stage.removeChild(panel)
        }
    }
}
