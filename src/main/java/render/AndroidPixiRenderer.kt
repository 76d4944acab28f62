package render

import android.opengl.GLSurfaceView
import core.Platform
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.event.Callbacks
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.thread.AbstractGLThreadController

/**
 * Draws the stage into a GLSurfaceView: the view's render thread calls it for each frame.
 */
class AndroidPixiRenderer(name: String, private val view: GLSurfaceView, stageFactory: Stage.StageFactory) : MpPixiRenderer(name, stageFactory), GLSurfaceView.Renderer {
    private var glThread: AbstractGLThreadController? = null

    /**
     * Dispatched when the renderer has paused.
     */
    val pauseEvent = Callbacks()

    /**
     * The controller of the render thread, made when the surface is first created.
     */
    override val threadController: AbstractGLThreadController
        get() = checkNotNull(glThread)

    fun isReady(): Boolean = isRenderReady()

    /**
     * True once the render thread runs and takes queued work.
     */
    fun isBackgroundEnabled(): Boolean = glThread != null

    /**
     * True once preload work can be queued on the render thread.
     */
    fun isPreloadEnabled(): Boolean = glThread != null

    private var renderContext: String? = null

    /**
     * Names the render thread after the window it draws ([name]), for debugging the GL calls.
     */
    fun setRenderContext(name: String) {
        renderContext = name
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        renderContext?.let { Thread.currentThread().name = "GL $it" }
        if (glThread == null) glThread = StageThreadController()
        onSurfaceReady()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        setSize(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        if (isRenderPaused) return
        renderFrame(Platform.frameTime())
    }

    /**
     * The render thread's controller: work handed to the thread runs with this renderer's stage
     * at work.
     */
    private inner class StageThreadController : AbstractGLThreadController(view) {
        override fun postLambda(lambda: () -> Unit) {
            super.postLambda {
                stage.makeCurrent()
                lambda()
            }
        }
    }
}
