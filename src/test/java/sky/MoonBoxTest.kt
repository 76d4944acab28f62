package sky

import android.app.Application
import android.os.Looper
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import lc.ClassicSky
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.SubTextureAnimation
import skyrender.SkyRenderer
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
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MoonBoxTest {
    @get:Rule
    val local = LocalServerRule()

    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
    })
    private lateinit var location: Location
    private lateinit var momentModel: MomentModel

    @After
    fun close() {
        renderer.dispose()
        momentModel.dispose()
        location.dispose()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun moonShowsItsPhaseWithTheLitSideTowardsTheSunTurnedOverInTheSouth() {
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        val frames = (0..15).joinToString("") { """<SubTexture name="moon_phase_%02d" x="0" y="0" width="64" height="64"/>""".format(it) }
        val xml = """<TextureAtlas><SubTexture name="moon_back" x="0" y="0" width="64" height="64"/>$frames</TextureAtlas>"""
        YoModel.locationManager.start()
        location = Location(YoModel.locationManager, "test")
        momentModel = MomentModel(location, "test")
        momentModel.astro.isEnabled = true
        val context = LandscapeContext(renderer, momentModel, 1f)
        val skyRenderer = SkyRenderer()
        skyRenderer.model = context
        skyRenderer.setSize(400f, 300f)
        val sky = ClassicSky(context, skyRenderer, Atlas(texture, TextureAtlas.parse(StringReader(xml)), 0))
        val box = MoonBox(sky)
        sky.addChild(box)
        renderer.stage.addChild(sky)
        var frameTime = 1000L
        fun at(place: String, gmt: Long) {
            local.run(LocationInfoLoadTask(LocationInfoRequest(place).also { it.clientItem = "test" }))
            // The place's weather is loaded first, so that the selection leaves no download behind.
            local.run(WeatherLoadTask(WeatherRequest(place, "current").also { it.clientItem = "test" }))
            local.run(WeatherLoadTask(WeatherRequest(place, "forecast").also { it.clientItem = "test" }))
            location.select(place)
            shadowOf(Looper.getMainLooper()).idle()
            momentModel.moment.gmt = gmt
            momentModel.astro.apply()
            skyRenderer.setSunMoon(momentModel.astro.sunMoonState)
            frameTime += 1000
            renderer.renderFrame(frameTime)
        }
        val shadow = box.moon.children[2] as SubTextureAnimation

        // Dublin, a spring night: the moon a little past its first quarter (56% lit), 55 degrees up
        // in the south-west, lit from the west, where the sun has set.
        at("gn:2964574", TimeUtils.toMillis(2024, 4, 16, 21, 0, 0))
        val state = momentModel.astro.sunMoonState
        assertTrue(box.moon.isVisible)
        assertEquals(6, shadow.frameIndex)
        assertTrue(state.moonAngle in 260.0..310.0)
        assertEquals(((-state.moonAngle - 90) * PI / 180).toFloat(), shadow.rotation, 1e-4f)
        assertEquals(0f, box.moon.rotation)
        // West of south is right of the middle of the sky, and 55 degrees is near its top.
        assertTrue(box.moon.x in 260f..300f && box.moon.y < 50f)

        // Wellington that evening: the moon stands in the north, in the middle of the sky that
        // faces it, the lit side turned over.
        at("gn:2179537", TimeUtils.toMillis(2024, 4, 16, 7, 30, 0))
        assertTrue(box.moon.isVisible)
        assertEquals(PI.toFloat(), box.moon.rotation)
        assertTrue(box.moon.x in 180f..230f)

        // Wellington before a May dawn: the moon 42 degrees up, just south of the west, stands at
        // the west (left) edge of the sky that faces north, not at its east edge.
        at("gn:2179537", TimeUtils.toMillis(2024, 5, 25, 18, 0, 0))
        assertTrue(box.moon.isVisible)
        assertEquals(0f, box.moon.x)

        // New York before dawn at the full moon of 3 January 2026 (10:03 GMT): the moon, 28 degrees
        // up in the west, shows no shadow.
        at("gn:5128581", TimeUtils.toMillis(2026, 1, 3, 10, 0, 0))
        assertTrue(box.moon.isVisible && momentModel.astro.sunMoonState.phase > 0.99)
        assertFalse(shadow.isVisible)

        // Dublin at dawn on 28 April, the sun 1.7 degrees under the horizon: the moon's body has
        // faded to 15%.
        at("gn:2964574", TimeUtils.toMillis(2024, 4, 28, 4, 50, 0))
        assertEquals(0.15f, box.moon.getBody().colorTransform!![3], 0.01f)

        // Dublin by day: no moon.
        at("gn:2964574", TimeUtils.toMillis(2024, 4, 16, 12, 0, 0))
        assertFalse(box.moon.isVisible)
    }
}
