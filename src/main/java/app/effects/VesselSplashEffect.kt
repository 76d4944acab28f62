/*
 * Builds the same kind of splash emitter for a vessel, taking the renderer from the vessel's
 * stage. The constructor sets a base size of 100, configures shaders, texture, capacity, size,
 * rate, speed and blend mode, and then starts the particle system. Afterwards, sizeFactor scales
 * that base size.
 */
package app.effects

import graphics.ParticleSystem
import shading.ShaderDefines
import yo.nativeland.ocean.vessel.VesselBase

class VesselSplashEffect(private val vessel: VesselBase): ParticleActor(vessel) {
    private var baseSize = 1f
    private var baseRate = 1f

    init {
        // checkNotNull throws IllegalStateException if the vessel has no stage, so the vessel must
        // be on a stage before this is built.
        val renderer = checkNotNull(vessel.stage).renderer

        // Set base values for the particle system
        baseSize = 100f
        baseRate = 1f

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
        particles.setSpeed(1.2f)
        particles.setBlendMode(2)

        // Start the particle system
        particles.start()
    }

    var sizeFactor = 1f
        set(value) {
            field = value
            // Example: sizeFactor = 0.5 gives 100 × 0.5 = 50; each set replaces the size rather
            // than compounding.
            particles.setParticleSize(baseSize * value)
        }
}
