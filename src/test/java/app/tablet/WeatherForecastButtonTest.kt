/*
 * Builds a minimal renderer around a bare Stage: a 256 by 256 ui texture, whose atlas holds one
 * reserved subtexture, feeds the font manager, and a SkinManager with an empty buildSkin serves as
 * the hit tester's root control and carries the medium font style. A WeatherForecastButton is
 * added to the stage and the main looper is idled so the widget can build its inner button, which
 * is then checked for its label, for using that same font style object and for not taking taps.
 */
package app.tablet

import android.app.Application
import android.os.Looper
import app.ui.button.SkinManager
import core.AppHolder
import graphics.sprite.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherForecastButtonTest {
    @Test
    fun addedButtonShowsTheForecastLabelAndIgnoresTaps() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        val stage = renderer.stage
        val texture = MpTexture("ui", renderer.textureManager, 256, 256, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        renderer.fontManager.setTexture(UiAtlas(texture, TextureAtlas.parse(StringReader("""<TextureAtlas><SubTexture name="reserved" x="0" y="0" width="8" height="8"/></TextureAtlas>""")), 0))
        val font = FontStyle("sans-serif", 14)
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }.also { it.mediumFontStyle = font }
        val widget = WeatherForecastButton()
        stage.addChild(widget)
        shadowOf(Looper.getMainLooper()).idle()

        val button = widget.getButton() as RsButton
        assertEquals("Weather forecast", button.requireLabel().text)
        assertSame(font, button.fontStyle)
        assertFalse(button.isInteractive)
    }
}
