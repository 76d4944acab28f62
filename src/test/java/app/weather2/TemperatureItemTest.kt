package app.weather2

import android.app.Application
import android.os.Looper
import core.AppHolder
import core.Platform
import graphics.sprite.BlurFilter
import graphics.sprite.FontStyle
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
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
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TemperatureItemTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun attachedItemShowsTheMomentsTemperature() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val stage = renderer.stage as LandscapeStage
        val texture = MpTexture("ui", renderer.textureManager, 64, 64, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("""<TextureAtlas><SubTexture name="reserved" x="0" y="0" width="8" height="8"/></TextureAtlas>""")), 0)
        renderer.fontManager.setTexture(stage.uiAtlas)
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:5128581").also { it.clientItem = "test" }))
        local.run(WeatherLoadTask(WeatherRequest("gn:5128581", "current").also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:5128581")
        shadowOf(Looper.getMainLooper()).idle()
        val model = MomentModel(location, "test")
        Platform.mainThreadController().deferrer.scheduleApply()
        val inspector = Orientation(model).apply { temperatureFontStyle = FontStyle("sans-serif", 12) }
        val item = TemperatureItem()
        item.attach(inspector, stage)
        val expected = WeatherUtil.formatTemperature(model.weather, false, false)
        assertEquals(expected, (item.view as BlurFilter).text)
        item.detach()
        assertEquals(null, item.view.parent)
    }
}
