package water

import gl.GlDevice
import gl.RenderTarget
import gl.ShaderProgram
import gl.Color4
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.QuadBatch
import rs.lib.mp.pixi.Rect2

/**
 * Draws the long waves of the water into a texture, [noiseMap], once their animation data is
 * loaded; the water shader reads its wave heights from there.
 */
class WaterRenderer {
    private lateinit var renderer: MpPixiRenderer
    private var fbo: RenderTarget? = null
    private var shader: ShaderProgram? = null
    private var macros: Set<String> = emptySet()
    private var geoWavesPath: String? = null
    private var active = false
    private val batch = QuadBatch()

    val noiseMap: RenderTarget
        get() = checkNotNull(fbo)

    /**
     * Drawing once active and the waves' data is there
     */
    val isActive: Boolean
        get() = active && geoWavesPath != null && fbo != null

    fun init(renderer: MpPixiRenderer, fbo: RenderTarget) {
        this.renderer = renderer
        this.fbo = fbo
        active = true
        loadShader()
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun setMacros(value: Set<String>) {
        macros = value
        if (fbo != null) loadShader()
    }

    /**
     * The waves' animation data from the folder at [path]
     */
    fun loadGeoWaves(renderer: MpPixiRenderer, path: String) {
        geoWavesPath = path
        renderer.requestRender()
    }

    fun render(params: FloatArray, time: Float, offset: Color4) {
        if (!isActive) return
        val shader = checkNotNull(shader)
        GlDevice.bindFramebuffer(noiseMap.framebuffer)
        shader.use()
        shader.setUniform("params", params, 1)
        shader.setUniform("offset", offset.values, 1)
        shader.setUniform("time", floatArrayOf(time, 0f, 0f, 0f), 1)
        batch.draw(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        GlDevice.bindFramebuffer(0)
    }

    private fun loadShader() {
        val old = shader
        shader = renderer.shaderManager.load(renderer, "shaders/water/waves.glsl", macros)
        renderer.shaderManager.release(old, true)
    }
}
