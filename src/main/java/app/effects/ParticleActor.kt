/*
 * Draws a ParticleSystem for a landscape actor. The owner feeds time through setTime, and each
 * render advances the particles by the time since the previous render, applies the actor's
 * transform, color and lighting at its depth, then draws.
 */
package app.effects

import android.opengl.GLES20
import core.Platform
import gl.GlHelper
import graphics.ParticleSystem
import rs.lib.mp.pixi.Drawable2
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class ParticleActor(private val actor: LandscapeActor) : Drawable2() {
	/**
	 * Subclasses must assign this before the first render or start, since it is lateinit.
	 */
	lateinit var particles: ParticleSystem
	private var time = 0f
	private var lastTime = 0f
	private var startTime = Platform.currentTimeMs()
	override fun doInit() {}

	override fun doRender(transform: FloatArray) {
		val dt = time - lastTime
		lastTime = time
		// Before start the update gets a zero step; for example, time 1.5 after 1.0 gives a step
		// of 0.5 only once started.
		val renderParticleTime = if (particles.isStarted()) dt else 0f
		val glHelper = GlHelper
		val stencilTestState = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
		val scissorTestState = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)
		GLES20.glDisable(GLES20.GL_BLEND)
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
		GLES20.glDisable(GLES20.GL_STENCIL_TEST)
		particles.update(time, renderParticleTime)
		particles.setTransform(transform)
		particles.setColorTransform(actor.content.requestColorTransform())
		actor.context.applyLight(particles.getShader(), actor.worldZ)
		// Stencil and scissor tests are restored to their earlier state before drawing.
		if (stencilTestState) {
			GLES20.glEnable(GLES20.GL_STENCIL_TEST)
		}
		if (scissorTestState) {
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
		}
		particles.draw()
	}

	override fun doStageRemoved() {
		particles.dispose()
		super.doStageRemoved()
	}

	val isAlive: Boolean
		get() = particles.isAlive()

	fun setTime(value: Float) {
		time = value
	}

	fun start() {
		particles.start()
	}
}
