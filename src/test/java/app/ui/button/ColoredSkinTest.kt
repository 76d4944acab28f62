/*
 * Wraps a Rectangle in a ColoredSkin tied to ui scheme keys and commits a scheme on the stage's
 * uiManager. It checks that the body takes the normal colour and alpha, and that while pressed it
 * takes the dark colour and a fixed 0.6 alpha.
 */
package app.ui.button

import android.app.Application
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ColoredSkinTest {
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })
    private val stage = renderer.stage

    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    fun skinTakesTheSchemeColoursAndTheDarkPairWhilePressed() {
        val body = Rectangle()
        val skin = ColoredSkin(body)
        // The normal state reads its colour and alpha from these keys; the pressed state reads
        // only its colour from a key and uses the set alpha value.
        skin.setColorKey("backgroundColor")
        skin.setAlphaKey("backgroundAlpha")
        skin.setDarkColorKey("darkBackgroundColor")
        skin.setDarkAlphaValue(0.6f)
        // The skin goes on the stage whose uiManager holds the scheme.
        stage.addChild(skin)

        stage.uiManager.setScheme(hashMapOf("backgroundColor" to 0x5E97C2, "backgroundAlpha" to 0.9f, "darkBackgroundColor" to 0x6186A3))
        // The assertions follow commit, which applies the scheme set just before.
        stage.uiManager.commit()
        assertEquals(0x5E97C2, body.color)
        assertEquals(0.9f, body.alpha, 0.001f)

        skin.setPressed(true)
        assertEquals(0x6186A3, body.color)
        assertEquals(0.6f, body.alpha, 0.001f)
    }
}
