/*
 * Tracks live particles as a list of ages in seconds. update() ages and retires them, emits new
 * ones at the emission rate up to maxParticles, then passes the motion settings to the update
 * shader. draw() waits until a render shader, the loaded texture and at least one particle are all
 * present. Shaders and the texture are set up before start(), and dispose() releases both shaders
 * and the texture.
 */
package graphics

import gl.GlDevice
import gl.ShaderProgram
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import shading.ShaderDefines

/**
 * A splash of textured particles. The update shader moves the particles and the render shader
 * draws them; here the system keeps their count, emission and ages, and hands its settings to the
 * shaders as uniforms. Times are in seconds.
 */
class ParticleSystem(private val renderer: MpPixiRenderer) {
    enum class ShaderStage { UPDATE, RENDER }

    private var updateShader: ShaderProgram? = null
    private var renderShader: ShaderProgram? = null
    private var texture: MpTexture? = null
    private var maxParticles = 0
    private var particleSize = 1f
    private var emissionRate = 1f
    private var speed = 1f
    private var gravity = 0f
    private var angle = 0f
    private var spread = 0f
    private var damping = 0f
    private var lifetime = 1f
    private var blendMode = 0
    private var started = false
    /**
     * Holds the fractional part of emission between frames. For example, a rate of 2.5 with dt 0.2
     * adds 0.5 per frame, so one particle is emitted every second frame.
     */
    private var pendingEmission = 0f
    /**
     * Holds one entry per live particle, its age in seconds, so the list size is the particle
     * count.
     */
    private val ages = ArrayList<Float>()
    private var transform = FloatArray(0)
    private var colorTransform: FloatArray? = null

    fun setShader(stage: ShaderStage, path: String, defines: ShaderDefines) {
        val shader = renderer.shaderManager.createShader(renderer, path, defines)
        when (stage) {
            ShaderStage.UPDATE -> updateShader = shader
            ShaderStage.RENDER -> renderShader = shader
        }
    }

    /**
     * The texture loads in the background; particles are drawn once it is there.
     */
    fun loadTexture(path: String, flags: Int) {
        val task = renderer.textureManager.createTextureLoadTask(renderer, path, flags)
        task.onFinishSignal.add { texture = task.texture }
        task.start()
    }

    fun setMaxParticles(count: Int) {
        maxParticles = count
    }

    fun setParticleSize(size: Float) {
        particleSize = size
    }

    /**
     * Particles emitted per second.
     */
    fun setEmissionRate(rate: Float) {
        emissionRate = rate
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    fun getSpeed(): Float = speed

    fun setGravity(gravity: Float) {
        this.gravity = gravity
    }

    /**
     * Particles leave at [angle] degrees from straight up, spread [spread] degrees either side.
     */
    fun setAngle(angle: Float, spread: Float) {
        this.angle = angle
        this.spread = spread
    }

    fun setDamping(damping: Float) {
        this.damping = damping
    }

    fun setLifetime(seconds: Float) {
        lifetime = seconds
    }

    fun setBlendMode(mode: Int) {
        blendMode = mode
    }

    fun start() {
        started = true
    }

    fun isStarted(): Boolean = started

    /**
     * Alive while emitting or while any particle has not lived out its lifetime.
     */
    fun isAlive(): Boolean = started || ages.isNotEmpty()

    fun update(time: Float, dt: Float) {
        // Walks backwards so that removeAt does not shift entries that have not been visited yet.
        for (i in ages.indices.reversed()) {
            ages[i] += dt
            // A particle whose age reaches the lifetime exactly is removed.
            if (ages[i] >= lifetime) ages.removeAt(i)
        }
        if (started) {
            pendingEmission += emissionRate * dt
            // With 0.7 pending, a rate of 10 and dt 0.05, pending becomes 1.2: one particle is
            // added and 0.2 is left. Emission that comes while the list is at maxParticles is used
            // up and dropped, not saved.
            while (pendingEmission >= 1f) {
                pendingEmission -= 1f
                if (ages.size < maxParticles) ages.add(0f)
            }
        }
        // Without an update shader the ages and emission still advance; only the uniforms are
        // skipped.
        val shader = updateShader ?: return
        shader.use()
        // Two vec4s: (time, dt, speed, damping) and (angle, spread, gravity, 0 as padding).
        shader.setUniform4fv("uParams", floatArrayOf(time, dt, speed, damping), 1)
        shader.setUniform4fv("uEmission", floatArrayOf(angle, spread, gravity, 0f), 1)
    }

    fun setTransform(matrix: FloatArray) {
        // Copies the matrix so that later writes to the caller's array do not change the drawn
        // transform.
        transform = matrix.copyOf()
    }

    fun setColorTransform(ct: FloatArray?) {
        colorTransform = ct
    }

    fun getShader(): ShaderProgram? = renderShader

    fun getParticleCount(): Int = ages.size

    fun draw() {
        val shader = renderShader ?: return
        // Nothing is drawn until the background texture load has finished.
        if (texture == null || ages.isEmpty()) return
        shader.use()
        shader.uniforms["uTransform"] = transform
        shader.setUniform4fv("uSize", floatArrayOf(particleSize, lifetime, blendMode.toFloat(), 0f), 1)
        // The array is sent as vec4s, so its length over four is the count.
        colorTransform?.let { shader.setUniform4fv("uColorTransform", it, it.size / 4) }
        // Passes six to GlDevice.draw for each live particle.
        GlDevice.draw(ages.size * 6)
    }

    fun dispose() {
        // Stopping emission and clearing the ages makes isAlive() false at once.
        started = false
        ages.clear()
        renderer.shaderManager.release(updateShader, true)
        renderer.shaderManager.release(renderShader, true)
        updateShader = null
        renderShader = null
        texture?.dispose()
        texture = null
    }
}
