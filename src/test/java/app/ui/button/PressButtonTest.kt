/*
 * Places a PressButton with an AlphaSkin inside a container at (100, 50) on a bare stage, then
 * sends touch events through the stage. A touch inside the button should press the skin, put the
 * button in state 2, and on release fire clicked once. A touch outside should leave the skin and
 * the click count unchanged. The hit tester starts from a SkinManager root with an empty
 * buildSkin.
 */
package app.ui.button

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import core.AppHolder
import input.TouchMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import textures.TextureAtlas
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PressButtonTest {
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })
    private val stage = renderer.stage

    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }
    }

    /**
     * A single-pointer touch at a stage point, with all times zero.
     */
    private fun touch(action: Int, x: Float, y: Float) {
        stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0), 0L), 0L)
    }

    @Test
    fun tapOnButtonPressesItsSkinAndReachesItsHandler() {
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        // The placeholder atlas from the app's assets, laid over texture id 0.
        val atlas = Atlas(texture, TextureAtlas.load(File("src/main/assets/ui/placeholder_atlas.xml")), 0)
        val skin = AlphaSkin(Sprite2(atlas.requireTexture("button_up")))
        val button = PressButton()
        button.setUpSkin(skin)
        button.setSize(32f, 32f)
        val holder = Container()
        holder.x = 100f
        holder.y = 50f
        stage.addChild(holder)
        holder.addChild(button)
        // Runs what has been posted to the main looper so far, before the first touch.
        shadowOf(Looper.getMainLooper()).idle()
        var clicks = 0
        button.clicked.add { clicks++ }

        // Stage point (110, 60) is (10, 10) inside the button, which spans x 100–132 and y 50–82
        // once the holder's offset is added.
        touch(MotionEvent.ACTION_DOWN, 110f, 60f)
        assertTrue(skin.isPressed)
        // 2 is the state getState reports while the button is held.
        assertEquals(2, button.getState())
        touch(MotionEvent.ACTION_UP, 110f, 60f)
        assertFalse(skin.isPressed)
        assertEquals(1, clicks)

        // x 10 lies left of the button's span from 100 to 132, so no press or click follows.
        touch(MotionEvent.ACTION_DOWN, 10f, 60f)
        touch(MotionEvent.ACTION_UP, 10f, 60f)
        assertFalse(skin.isPressed)
        assertEquals(1, clicks)
    }
}
