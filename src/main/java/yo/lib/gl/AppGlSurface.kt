/*
 * A GLSurfaceView base that ties an AndroidPixiRenderer, whose stage is a LandscapeStage, to
 * Android touch input and the view lifecycle. Touch events are copied and queued to the GL thread,
 * where the stage dispatches them. Gesture detectors turn the same events into scroll and scale
 * events that point at the latest touch event. Construction picks an EGL config by device model
 * and a context factory that tries OpenGL ES 3 before 2. Pausing has two steps: onPause marks the
 * view paused, and when the renderer reports its pause the main thread may call super.onPause. The
 * first renderer frame runs doGlSurfaceCreated once, and dispose tears this down.
 */
package yo.lib.gl

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import app.log.Logger
import input.TouchMotionEvent
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import landscape2.LandscapeStage
import core.DebugFlags
import core.Log
import core.Platform
import render.AndroidPixiRenderer
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.NamedEvent
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.RsScaleChangeEvent
import rs.lib.mp.pixi.RsScrollEvent
import rs.lib.mp.pixi.Stage
import rs.lib.thread.AbstractGLThreadController
import view.BaseGlSurfaceView

abstract class AppGlSurface(context: Context) : BaseGlSurfaceView(context) {
    /**
     * Built with StageFactory, so renderer.stage is a LandscapeStage.
     */
    @JvmField
    val renderer = AndroidPixiRenderer("app", this, StageFactory())
    private val simpleGestureDetector: GestureDetectorCompat
    private val scaleGestureDetector: ScaleGestureDetector
    var isPaused: Boolean = false
        private set
    /**
     * Set once handlePauseRequest has called super.onPause; onResume clears it after calling
     * super.onResume.
     */
    private var isSuperPause: Boolean = false
    private val onGlSurfaceCreatedHandler: () -> Unit = { handleSurfaceCreated() }
    /**
     * The latest touch event, set in onTouchEvent before the detectors see it; gesture callbacks
     * throw via checkNotNull if it is still null.
     */
    private var currentGlEvent: RsEvent? = null
    @JvmField
    var isSurfaceCreated: Boolean = false
    private val onPausedRender: () -> Unit = { handlePausedRender() }
    @JvmField
    val onSurfaceCreated = MotionSignal<Any?>()
    @JvmField
    val onTouch = MotionSignal<Any?>()

    init {
        simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val ts = System.currentTimeMillis()
                // Copied because the framework may reuse the original after this callback; the
                // copy is recycled on the GL thread after dispatch.
                val e = MotionEvent.obtain(e2)
                val ge: RsEvent = checkNotNull(currentGlEvent)
                val scrollEvent = RsScrollEvent(ge, TouchMotionEvent(e, ts), distanceX, distanceY, 0)
                queueEvent { stage.dispatchLateGlEvent(scrollEvent); e.recycle() }
                return true
            }
        })
        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The last argument marks the phase: 1 on begin, 0 while scaling, 2 on end. Scale
                // events go to the early dispatch, while scroll uses the late one.
                val e = RsScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 0)
                queueEvent { stage.dispatchEarlyGlEvent(e) }
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val e = RsScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 1)
                queueEvent { stage.dispatchEarlyGlEvent(e) }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val e = RsScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 2)
                queueEvent { stage.dispatchEarlyGlEvent(e) }
            }
        })
        setEGLContextClientVersion(2)
        // The factory replaces the default context creation, so the version 2 set above is not the
        // only version tried.
        setEGLContextFactory(EglContextFactory(renderer))
        renderer.pauseEvent.add(onPausedRender)
        // A frame, not a surface callback, drives surface creation; the isSurfaceCreated check
        // turns repeated frames into a single call.
        renderer.frameEvent.add(onGlSurfaceCreatedHandler)

        // Arguments are red, green, blue, alpha, depth and stencil bits; the default has no depth
        // buffer. If the chooser throws, the error is logged and the view keeps its default
        // config.
        try {
            val model = Build.MODEL
            if (model == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else if (model.contains("TB-X605")) {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 8)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            Log.exception(e)
        }

        setRenderer(renderer)
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
        if (Logger.preserveEglContextOnPause) {
            setPreserveEGLContextOnPause(true)
        }

        if (!DebugFlags.quickScaleEnabled) {
            scaleGestureDetector.setQuickScaleEnabled(false)
        }
    }

    private fun handleSurfaceCreated() {
        if (isSurfaceCreated) {
            return
        }
        isSurfaceCreated = true
        doGlSurfaceCreated()
        onSurfaceCreated.dispatch(NamedEvent("created"))
    }

    private class EglContextFactory(private val renderer: MpPixiRenderer) : GLSurfaceView.EGLContextFactory {
        override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
            // Tries an ES 3 context first; if eglGetError reports a failure, it retries with ES 2
            // and returns that result unchecked.
            var context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE))
            val error = egl.eglGetError()
            if (error != EGL10.EGL_SUCCESS) {
                context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE))
            }

            return context
        }

        override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
            // The renderer drops its context reference before the EGL context is destroyed.
            renderer.setGlContext(null)
            egl.eglDestroyContext(display, context)
        }
    }

    class StageFactory : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer): Stage {
            return LandscapeStage(renderer)
        }
    }

    private fun handlePausedRender() {
        // The pause callback only posts the request, so handlePauseRequest and super.onPause run
        // on the main thread.
        Platform.mainThread().post { handlePauseRequest() }
    }

    /**
     * Calls android's super.onPause() after the renderer has paused,
     * unless the surface was resumed meanwhile or is already super-paused.
     */
    private fun handlePauseRequest() {
        if (!isPaused) {
            return
        }
        if (isSuperPause) {
            return
        }
        // Set before the call so that onResume knows a matching super.onResume is due.
        isSuperPause = true
        superOnPause()
    }

    protected abstract fun doGlSurfaceCreated()

    protected val stage: rs.lib.mp.pixi.Stage
        get() = renderer.stage

    val threadController: AbstractGLThreadController
        get() = renderer.threadController as AbstractGLThreadController

    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * The copy goes to the GL thread, the original goes to the detectors and doTouchEvent, and
     * onTouch listeners get a wrapper of the original stamped with the frame time; the result is
     * doTouchEvent's, true by default.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        Platform.mainThread().tick()
        val ts = System.currentTimeMillis()
        val e2 = MotionEvent.obtain(e)
        val ge = TouchMotionEvent(e2, ts)
        currentGlEvent = ge
        queueEvent { handleTouchEvent(ge, ts) }
        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        var result = doTouchEvent(e)
        val touchEvent = TouchMotionEvent(e, Platform.frameTime())
        onTouch.dispatch(touchEvent)
        return result
    }

    /**
     * The copy is recycled whether or not it was dispatched, so touches that arrive before the
     * renderer is ready are dropped.
     */
    private fun handleTouchEvent(glEvent: TouchMotionEvent, ts: Long) {
        val r = renderer
        if (r.isReady()) {
            stage.dispatchRsEvent(glEvent, ts)
        }
        (glEvent.nativeEvent as MotionEvent).recycle()
    }

    fun onAppActivityResume() {
        Log.i("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        Log.i("AppGLSurface.onPause()")
        isPaused = true
        // With superPauseDisabled, super.onPause waits until the renderer has paused and
        // handlePauseRequest runs.
        if (!Logger.superPauseDisabled) {
            super.onPause()
        }
    }

    private fun superOnPause() {
        super.onPause()
    }

    override fun onResume() {
        Log.i("AppGLSurface.onResume()")
        if (isPaused) isPaused = false
        // The superclass resume is skipped only when pause was deferred and super.onPause never
        // ran; otherwise it resumes and clears the flag.
        if (Logger.superPauseDisabled && !isSuperPause) {
            // do nothing
        } else {
            super.onResume()
            isSuperPause = false
        }
    }

    /**
     * The thread is stopped only if a surface was created; the subclass hook runs before the
     * renderer handlers are removed.
     */
    fun dispose() {
        if (isSurfaceCreated) {
            renderer.threadController.stop(true)
        }
        doDispose()
        val r = renderer
        r.pauseEvent.remove(onPausedRender)
        r.frameEvent.remove(onGlSurfaceCreatedHandler)
        // Disposed after the listeners are removed, so no pause or frame handler runs for this
        // disposed surface.
        r.dispose()
    }

    /**
     * Empty by default; subclasses add their own teardown here.
     */
    protected open fun doDispose() {
        // Override make additional steps
    }
}
