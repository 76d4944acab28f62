/*
 * Builds a small splash particle emitter attached to a landscape actor. The constructor creates a
 * ParticleSystem on the given renderer, assigns update and render shaders, loads the splash
 * texture and sets capacity, size, rate, speed, lifetime and blend mode. Afterwards, sizeFactor
 * and rateFactor scale the base size and rate and push the result to the particle system.
 */
package app.effects

import graphics.ParticleSystem
import rs.lib.mp.pixi.MpPixiRenderer
import shading.ShaderDefines
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class LandscapeSplashEffect(renderer: MpPixiRenderer, sprite: LandscapeActor) : ParticleActor(sprite) {
    /**
     * Unscaled values that the factor setters multiply; both stay 1, so each factor reaches the
     * particle system unchanged.
     */
    private var baseSize = 1f
    private var baseRate = 1f

    init {
        particles = ParticleSystem(renderer)

        // Set up the particle shaders
        particles.setShader(ParticleSystem.ShaderStage.UPDATE, "shaders/particles/update.glsl", ShaderDefines.defaults())
        particles.setShader(ParticleSystem.ShaderStage.RENDER, "shaders/particles/render.glsl", ShaderDefines.defaults())

        // Load the splash texture
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)

        // Configure particle system
        particles.setMaxParticles(16)
        particles.setParticleSize(baseSize)
        particles.setEmissionRate(baseRate)
        particles.setSpeed(1.25f)
        particles.setLifetime(0.3f)
        particles.setBlendMode(2)
    }

    var sizeFactor = 1f
        set(value) {
            field = value
            // The product replaces the previous size, so factors do not compound: setting 2 then 3
            // gives size 3, not 6.
            particles.setParticleSize(baseSize * value)
        }

    var rateFactor = 1f
        set(value) {
            field = value
            // Example: rateFactor = 0.5 gives an emission rate of 1 × 0.5 = 0.5.
            particles.setEmissionRate(baseRate * value)
        }
}
