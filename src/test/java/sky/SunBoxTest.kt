/*
 * Checks that a SunBox inside a ClassicSky follows the sun that the SkyRenderer places. The setup
 * builds a renderer with a LandscapeStage, a one-texture atlas, a landscape context and a 400 by
 * 300 sky. It then sets two sun states and renders one frame after each. After every test the main
 * looper is idled, so work posted during rendering runs before the next test starts.
 */
package sky

import android.app.Application
import android.os.Looper
import astro.SunMoonStateComputer.SunState
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import lc.ClassicSky
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import skyrender.SkyRenderer
import textures.TextureAtlas
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SunBoxTest {
    /** Runs the work left posted on the main looper, so the main deferrer is not left marked scheduled. */
    @After
    fun runPosted() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sunStandsWhereTheRendererPlacesItAndSetsBelowTheHorizon() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        // Texture id 0 is registered with the manager so that the Atlas below can be built over
        // it.
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        // Both regions are 66 by 66 at the origin of that same texture.
        val xml = """<TextureAtlas><SubTexture name="moon_back" x="0" y="0" width="66" height="66"/>""" +
            """<SubTexture name="crown" x="0" y="0" width="66" height="66"/></TextureAtlas>"""
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        val skyRenderer = SkyRenderer()
        // With this size the sky's centre is at 200, 150, the position the first assertions
        // expect.
        skyRenderer.setSize(400f, 300f)
        val sky = ClassicSky(context, skyRenderer, Atlas(texture, TextureAtlas.parse(StringReader(xml)), 0))
        val box = SunBox(sky)
        sky.addChild(box)
        renderer.stage.addChild(sky)

        // For a sun state of (30, 180), the sun is expected to be visible and centred in the 400
        // by 300 sky.
        skyRenderer.setSun(SunState(30.0, 180.0))
        renderer.renderFrame(1000)
        assertTrue(box.sun.isVisible)
        assertEquals(200f, box.sun.x)
        assertEquals(150f, box.sun.y)

        // With the first value negative, the sun is expected to be hidden after the next frame.
        skyRenderer.setSun(SunState(-5.0, 270.0))
        renderer.renderFrame(2000)
        assertFalse(box.sun.isVisible)
    }
}
