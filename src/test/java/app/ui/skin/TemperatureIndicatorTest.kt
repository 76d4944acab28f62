/*
 * Adds a TemperatureIndicator for a fresh MomentModel to a landscape stage with placeholder art
 * and a glyph texture. It checks the indicator's text and name, and that setExpanded changes the
 * expanded flag and fires changeEvent only when the value changes. The SkinManager root supplies
 * the small and medium font styles.
 */
package app.ui.skin

import android.app.Application
import android.os.Looper
import app.ui.button.SkinManager
import core.AppHolder
import graphics.sprite.FontStyle
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.io.File
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TemperatureIndicatorTest {
    @Test
    fun indicatorOnStageShowsTheMomentsTemperatureTextAndTogglesItsExpandMark() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val stage = renderer.stage
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        // The stage's render target is the placeholder atlas from the app's assets.
        stage.renderTarget = Atlas(texture, TextureAtlas.load(File("src/main/assets/ui/placeholder_atlas.xml")), 0)
        val glyphs = MpTexture("glyphs", renderer.textureManager, 512, 512, 4, 0, 0)
        renderer.textureManager.registerTexture(glyphs)
        // The font manager gets a 512×512 glyph texture whose atlas holds only a 4×4 "reserved"
        // region.
        renderer.fontManager.setTexture(UiAtlas(glyphs, TextureAtlas.parse(StringReader(
            """<TextureAtlas><SubTexture name="reserved" x="0" y="0" width="4" height="4"/></TextureAtlas>""")), 0))
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }.apply {
            smallFontStyle = FontStyle("sans-serif", 12)
            mediumFontStyle = FontStyle("sans-serif", 16)
        }
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val indicator = TemperatureIndicator(momentModel)
        var changes = 0
        // Counts every changeEvent the indicator sends.
        indicator.changeEvent.add { changes++ }

        stage.addChild(indicator)
        // Runs what adding the indicator posted to the main looper, before the text is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The location's weather has not loaded.
        assertEquals("?", indicator.textView.text)
        // The indicator's name is its class name as a string.
        assertEquals("TemperatureIndicator", indicator.getName())

        indicator.setExpanded(true)
        // The second call with the same value sends no event, so the count below is 1.
        indicator.setExpanded(true)
        assertTrue(indicator.isExpanded())
        assertEquals(1, changes)
        indicator.setExpanded(false)
        // Setting false clears the flag again.
        assertFalse(indicator.isExpanded())
    }
}
