/*
 * Builds a SpineObject from inline skeleton JSON holding a half-second walk animation and an empty
 * idle one. It plays walk once with idle queued after it, then checks the listener's complete and
 * end events and the switch of track 0 as frames render.
 */
package rs.lib.mp.spine

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpineTrackEntryTest {
    @Test
    fun entryEndsAfterItsDurationAndTheQueuedOneFollows() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        // walk's only timeline ends at 0.5 seconds, which gives it that duration. idle has no
        // timelines.
        val skel = """{"animations":{"walk":{"bones":{"root":{"rotate":[{"value":0},{"time":0.5,"value":90}]}}},"idle":{}}}"""
        val spine = SpineObject(renderer, "dog", listOf("dog.json"), null, listOf(skel.toByteArray()))
        // The object is added to the stage so that renderFrame updates its animation state.
        renderer.stage.addChild(spine)
        val events = ArrayList<String>()
        val walk = spine.state.setAnimation(0, "walk", false)
        walk.setListener { _, _, _, name -> events.add(name) }
        spine.state.addAnimation(0, "idle", true, 0f)

        renderer.renderFrame(1000)
        // Frames at 1000 and 1300 give a 300 ms step, short of walk's 0.5 seconds, so walk is
        // neither complete nor replaced.
        renderer.renderFrame(1300)
        assertFalse(walk.isComplete)
        assertEquals("walk", spine.state.getCurrent(0)?.animationName)

        // The frame at 1600 brings the total to 600 ms, past 0.5 seconds. walk then reports
        // complete and end in that order, and idle takes track 0.
        renderer.renderFrame(1600)
        assertEquals(listOf("complete", "end"), events)
        assertEquals("idle", spine.state.getCurrent(0)?.animationName)
        // hasAnimation looks at the skeleton's animation names, where idle exists and run does
        // not.
        assertTrue(spine.state.hasAnimation("idle"))
        assertFalse(spine.state.hasAnimation("run"))
    }
}
