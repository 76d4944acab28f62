/*
 * Checks that runWhenReady holds a task until onSurfaceReady and runs later tasks at once, with
 * the held task run before the later one.
 */
package rs.lib.mp.pixi

import android.app.Application
import core.HostTask
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SurfaceReadyTest {
    @Test
    fun taskWaitsForTheSurfaceAndRunsAtOnceAfterIt() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        val runs = ArrayList<String>()
        renderer.runWhenReady(object : HostTask {
            override fun run() { runs.add("early") }
        })
        assertEquals(emptyList<String>(), runs)

        // onSurfaceReady runs the held early task. The late task then runs inside runWhenReady
        // itself, which gives early before late.
        renderer.onSurfaceReady()
        renderer.runWhenReady(object : HostTask {
            override fun run() { runs.add("late") }
        })
        assertEquals(listOf("early", "late"), runs)
    }
}
