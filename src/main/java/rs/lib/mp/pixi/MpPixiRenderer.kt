package rs.lib.mp.pixi

import core.HostTask
import core.Platform
import gl.GlHelper
import gl.ShaderManager
import graphics.sprite.Renderer
import rs.lib.mp.event.Callbacks
import rs.lib.mp.event.Signal
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.thread.ThreadController
import android.animation.ValueAnimator
import time.Ticker
import javax.microedition.khronos.egl.EGLContext

/**
 * Owns the stage and draws it once a frame. The frame is driven from outside by [renderFrame],
 * on the renderer's thread.
 */
open class MpPixiRenderer(val name: String, stageFactory: Stage.StageFactory) {
    open val threadController: ThreadController = checkNotNull(Platform.threadController)
    val textureManager = MpTextureManager(this)
    val shaderManager = ShaderManager()

    /**
     * Packs the glyphs of this renderer's text.
     */
    val fontManager: Renderer by lazy { RendererFactory.create(this) }
    private val updateTasks = ArrayList<() -> Unit>()
    val resizeEvent = Signal()
    /**
     * Dispatched when the surface is back after its context was lost: drawables set up their GL again.
     */
    val preRenderEvent = Signal()
    val stage: Stage = stageFactory.create(this)
    var width = 0
        private set
    var height = 0
        private set
    var pixelRatio = 1f
    var isStarted = false
        private set
    var isDisposing = false
        private set
    private var surfaceReady = false
    private var contextLost = false

    /**
     * Asks the holders of loaded art to load it again: the surface is ready again after its
     * context was lost, with the textures that were in it.
     */
    val onReloadRequest = Callbacks()
    private val surfaceReadyTasks = ArrayList<HostTask>()

    /**
     * Column-major 4x4 matrix that maps stage pixels to clip space, the projection the drawables
     * render with.
     */
    val viewMatrix: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    val tmpMatrix: FloatArray = BoolCallback.identityMatrix()

    /**
     * The stage's frame clock.
     */
    val ticker: Ticker
        get() = stage.ticker

    /**
     * Dispatched when something asks for a frame to be drawn; the view that drives [renderFrame] listens.
     */
    val renderRequestEvent = Signal()

    /**
     * Calls its listeners once, after the next frame drawn: a listener is dropped once called.
     */
    val frameEvent = Callbacks()

    /**
     * Spine loads shared by object hash, which holds the renderer; clearing it makes the next load
     * read the files again.
     */
    val spineCache: MutableMap<UInt, SpineLoadTask>
        get() = SpineLoadTask.loadingObjects

    fun requestRender() {
        renderRequestEvent.dispatch(null)
    }

    /**
     * True when the system animator duration scale is 0 (animations turned off by the user).
     */
    fun isAnimationDisabled(): Boolean = !ValueAnimator.areAnimatorsEnabled()

    /**
     * True while update tasks wait for the next frame.
     */
    fun needsPostRender(): Boolean = updateTasks.isNotEmpty()

    fun isRenderReady(): Boolean = surfaceReady && !isDisposing

    fun checkGlThread(where: String) {
        if (!threadController.isCurrentThread()) throw IllegalStateException("$where called off the GL thread, renderer=$name")
    }

    fun onSurfaceReady() {
        stage.makeCurrent()
        surfaceReady = true
        GlHelper.init()
        val tasks = ArrayList(surfaceReadyTasks)
        surfaceReadyTasks.clear()
        tasks.forEach { it.run() }
        if (contextLost) {
            contextLost = false
            preRenderEvent.dispatch(null)
            onReloadRequest.dispatch()
        }
    }

    /**
     * Runs [task] once the surface is ready: at once when it already is.
     */
    fun runWhenReady(task: HostTask) {
        if (surfaceReady) task.run() else surfaceReadyTasks.add(task)
    }

    /**
     * A null context, destroyed with its surface, stops drawing until the surface is ready again.
     */
    fun setGlContext(value: EGLContext?) {
        if (value == null) {
            surfaceReady = false
            contextLost = true
        }
    }

    fun setSize(w: Int, h: Int) {
        if (width == w && height == h) return
        stage.makeCurrent()
        width = w
        height = h
        viewMatrix[0] = 2f / w
        viewMatrix[5] = -2f / h
        viewMatrix[12] = -1f
        viewMatrix[13] = 1f
        stage.setSize(w.toFloat(), h.toFloat())
        resizeEvent.dispatch(null)
    }

    fun start() {
        isStarted = true
    }

    /**
     * One frame: the stage's tree advances to time, then the visible tree is drawn.
     */
    fun renderFrame(time: Long) {
        stage.makeCurrent()
        stage.tick(time)
        if (!isRenderReady()) return
        val tasks = ArrayList(updateTasks)
        updateTasks.clear()
        tasks.forEach { it() }
        GlHelper.clear(0)
        renderDisplayObject(stage)
        frameEvent.dispatchOnce()
    }

    /**
     * Runs the task on the GL thread before the next frame is drawn.
     */
    fun postUpdateTask(task: () -> Unit) {
        updateTasks.add(task)
    }

    open fun renderDisplayObject(dob: DisplayObject) {
        if (!dob.isVisible) return
        if (dob is Drawable2) dob.render(this, viewMatrix)
        if (dob is DisplayContainer) {
            for (child in dob.children) renderDisplayObject(child)
        }
    }

    fun markDisposing() {
        isDisposing = true
    }

    fun clearDisposing() {
        isDisposing = false
    }

    open fun dispose() {
        markDisposing()
        stage.dispose()
    }

    /**
     * The frame clock: the time and length of the current frame, and a signal on every frame
     */
    val frameStats: Ticker
        get() = stage.ticker

    /**
     * While paused the platform draws no frames.
     */
    var isRenderPaused = false
        private set

    fun setPaused(value: Boolean) {
        isRenderPaused = value
    }
}
