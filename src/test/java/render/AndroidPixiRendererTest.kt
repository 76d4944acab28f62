/*
 * Drives AndroidPixiRenderer's GLSurfaceView callbacks by hand on the test thread and counts
 * frameEvent dispatches. The first test checks that the surface size reaches the stage, that a
 * frame is drawn while a GL context is set, and that no frame is drawn and the renderer is not
 * ready once the context is cleared. The second checks that pausing suppresses frames. Both stop
 * the renderer's thread controller and register the main thread controller again at the end.
 */
package render

import android.app.Application
import android.opengl.GLSurfaceView
import core.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadControllerRegistry

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidPixiRendererTest {
    @Test
    fun surfaceCallbacksSizeTheStageAndDrawFramesUntilTheContextIsGone() {
        // The render thread is the test's main thread here: its own controller comes back after.
        val mainController = Platform.mainThreadController()
        val renderer = AndroidPixiRenderer("test", GLSurfaceView(RuntimeEnvironment.getApplication()), object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        var frames = 0
        renderer.frameEvent.add { frames++ }

        // All GL arguments are null because the callbacks are called directly on the test thread.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 320, 200)
        renderer.onDrawFrame(null)
        assertTrue(renderer.threadController.isCurrentThread())
        // The 320 width passed to onSurfaceChanged becomes the stage width.
        assertEquals(320f, renderer.stage.width)
        assertEquals(1, frames)

        // With the context cleared, the next onDrawFrame draws nothing, so the frame count stays
        // at 1.
        renderer.setGlContext(null)
        renderer.onDrawFrame(null)
        assertFalse(renderer.isReady())
        assertEquals(1, frames)
        // Stopping with true is expected to leave the controller disposed.
        renderer.threadController.stop(true)
        assertTrue(renderer.threadController.isDisposed)
        ThreadControllerRegistry.register(mainController, Thread.currentThread())
    }

    @Test
    fun pausedRendererDrawsNoFrames() {
        val mainController = Platform.mainThreadController()
        val renderer = AndroidPixiRenderer("test", GLSurfaceView(RuntimeEnvironment.getApplication()), object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        var frames = 0
        renderer.frameEvent.add { frames++ }
        renderer.onSurfaceCreated(null, null)

        // While paused, onDrawFrame dispatches no frame. Unpausing lets the next call dispatch
        // one, which brings the count from 0 to 1.
        renderer.setPaused(true)
        renderer.onDrawFrame(null)
        assertEquals(0, frames)
        renderer.setPaused(false)
        renderer.onDrawFrame(null)
        assertEquals(1, frames)
        renderer.threadController.stop(true)
        ThreadControllerRegistry.register(mainController, Thread.currentThread())
    }
}
