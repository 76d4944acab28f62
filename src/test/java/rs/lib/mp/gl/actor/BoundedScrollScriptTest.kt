/*
 * Runs BoundedScrollScript on a PhysicsActor moving at vx 100 toward endX 50. It checks the
 * actor's position and the script's finish state across rendered frames.
 */
package rs.lib.mp.gl.actor

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoundedScrollScriptTest {
    @Test
    fun actorScrollsUntilItsEndBoundThenTheScriptFinishes() {
        val actor = PhysicsActor(Container())
        actor.width = 20f
        actor.vx = 100f
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        // The actor ticks with the stage's ticker, so renderFrame drives its script.
        actor.ticker = renderer.stage.ticker
        val script = BoundedScrollScript(actor)
        script.endX = 50f
        actor.runScript(script)

        // The actor ticks its script by the frame's step, not by the frame time.
        renderer.renderFrame(5000)
        renderer.renderFrame(5300)
        // After the frames at 5000 and 5300, x is 30. That matches a 300 ms step at 100 per
        // second, with the first frame adding nothing.
        assertEquals(30f, actor.worldX)
        assertFalse(script.isFinished)

        renderer.renderFrame(6300)
        // The next step is 1000 ms, which would add 100 at this speed. Instead x is held at 60,
        // with endX 50 and width 20, and the script reports finished.
        assertEquals(60f, actor.worldX)
        assertTrue(script.isFinished)
    }
}
