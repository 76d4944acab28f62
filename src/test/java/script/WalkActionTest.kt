/*
 * Checks that a WalkAction counts its timeout in the frame times its ticker sees.
 */
package script

import android.app.Application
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
class WalkActionTest {
    @Test
    fun finishesAfterItsTimeoutOfFrameTime() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        val action = WalkAction(1000L)
        // The ticker is set before start.
        action.setTicker(renderer.stage.ticker)
        action.start()

        // Counting from the first frame at 5000, the frame at 5600 is only 600 ms in, and the
        // frame at 6000 reaches the 1000 ms timeout.
        renderer.renderFrame(5000)
        renderer.renderFrame(5600)
        assertFalse(action.isFinished)

        renderer.renderFrame(6000)
        assertTrue(action.isFinished)
    }
}
