/*
 * Sets up splash particles for an ocean animal: at most 16 particles of base size 250, with an
 * emission rate that shrinks as the animal's scale grows.
 */
package app.effects

import graphics.ParticleSystem
import rs.lib.mp.pixi.MpPixiRenderer
import shading.ShaderDefines

class SplashParticles(animal: OceanAnimal) : ParticleActor(animal) {
	private var sizeFactor = 1f
	private var rateFactor = 1f
	private var baseSize = 1f
	private var baseRate = 1f

	init {
		val renderer = animal.oceanLife.getRenderer2()
		baseSize = 250f
		// The rate is 10 divided by scale, so scale 2 gives a base rate of 5.
		val tmp_time_factor: Float = 10f / animal.scale
		baseRate = tmp_time_factor
		// Particle setup makes GL calls, so it runs on the GL thread (at once when made there);
		// particles is not ready until that has run.
		renderer.threadController.runOrPost { initParticles(renderer) }
	}

	private fun initParticles(renderer: MpPixiRenderer) {
		particles = ParticleSystem(renderer)
		particles.setShader(ParticleSystem.ShaderStage.UPDATE, "shaders/particles/update.glsl", ShaderDefines.defaults())
		particles.setShader(ParticleSystem.ShaderStage.RENDER, "shaders/particles/render.glsl", ShaderDefines.defaults())
		particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
		particles.setMaxParticles(16)
		particles.setParticleSize(baseSize)
		particles.setEmissionRate(baseRate)
		particles.setSpeed(1.25f)
		particles.setDamping(0.3f)
		particles.setBlendMode(2)
	}

	/**
	 * Both setters scale the base values and call particles directly, so they need the GL-thread
	 * setup to have run first.
	 */
	fun setRate(rate: Float) {
		rateFactor = rate
		particles.setEmissionRate(baseRate * rate)
	}

	fun setSize(size: Float) {
		sizeFactor = size
		particles.setParticleSize(baseSize * size)
	}
}
