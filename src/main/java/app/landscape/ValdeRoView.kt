/*
 * GL surface view using an OpenGL ES 2 context. It renders continuously through an
 * AndroidPixiRenderer whose stage is a LandscapeStage. Until releaseRenderer removes the callback,
 * every frameEvent sets surfaceCreated and dispatches onSurfaceCreated.
 */
package app.landscape

import android.content.Context
import android.opengl.GLSurfaceView
import render.AndroidPixiRenderer
import landscape2.LandscapeStage
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

class ValdeRoView(context: Context): GLSurfaceView(context) {
	private var paused = false
	var surfaceCreated = false
	var onSurfaceCreated = Signal()

	/**
	 * Fires on every frameEvent while registered, not only the first, so subscribers to
	 * onSurfaceCreated can be called repeatedly.
	 */
	private val rendererReadyCallback: () -> Unit = {
		surfaceCreated = true
		onSurfaceCreated.dispatch()
	}

	var renderer: AndroidPixiRenderer


	init {
		// Must come before setRenderer, which fixes the EGL setup.
		setEGLContextClientVersion(2)
		renderer = AndroidPixiRenderer("valdero", this, PixiRendererFactory())
		renderer.frameEvent.add (rendererReadyCallback)
		setRenderer(renderer)
		renderMode = RENDERMODE_CONTINUOUSLY
	}

	/**
	 * Detaches the frame callback, so surfaceCreated keeps its last value, and then calls start on
	 * the renderer.
	 */
	fun releaseRenderer() {
		renderer.frameEvent.remove(rendererReadyCallback)
		renderer.start()
	}


	override fun onPause() {
		paused = true
		super.onPause()
	}

	override fun onResume() {
		if (paused) {
			paused = false
		}
		super.onResume()
	}

	class PixiRendererFactory: Stage.StageFactory {
		override fun create(renderer: MpPixiRenderer): Stage {
			return LandscapeStage(renderer)
		}
	}
}
