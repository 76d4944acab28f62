/*
 * Renders frames by timestamp through MpPixiRenderer. It checks that a DoorAnimation aimed at a
 * container drives the container's scaleX as the cosine of the door's opening angle, first while
 * opening and then while closing.
 */
package landscape

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DoorAnimationTest {
    @Test
    fun doorSwingsOpenAndShutOnStageFrames() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        val wing = Container()
        renderer.stage.addChild(wing)
        val anim = DoorAnimation()
        // With a speed of 120, the quarter second between frames 1000 and 1250 gives 0.25 × 120 =
        // 30 degrees.
        anim.setSpeed(120f)
        anim.target = wing

        anim.show()
        // The first frame sets the time the animation counts from, so only the gap to frame 1250
        // moves the door.
        renderer.renderFrame(1000)
        renderer.renderFrame(1250)
        // 30 of the 80 degrees after a quarter second
        assertEquals(Math.cos(Math.toRadians(30.0)).toFloat(), wing.scaleX, 0.001f)
        // The 1.25 s since the start would give 150 degrees, but the angle stops at 80.
        renderer.renderFrame(2000)
        assertEquals(Math.cos(Math.toRadians(80.0)).toFloat(), wing.scaleX, 0.001f)

        anim.hide()
        // Closing back to angle 0 gives cos 0 = 1.
        renderer.renderFrame(3000)
        assertEquals(1f, wing.scaleX, 0.001f)
    }
}
