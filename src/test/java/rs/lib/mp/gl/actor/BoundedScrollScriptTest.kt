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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoundedScrollScriptTest {
    @Test
    fun actorScrollsUntilItsEndBoundThenTheScriptFinishes() {
        val actor = PhysicsActor(Container())
        actor.width = 20f
        actor.vx = 100f
        val script = BoundedScrollScript(actor)
        script.endX = 50f
        script.start()

        script.tick(300)
        assertEquals(30f, actor.worldX)
        assertFalse(script.isFinished)

        script.tick(1000)
        assertEquals(60f, actor.worldX)
        assertTrue(script.isFinished)
    }
}
