/*
 * Draws a width-by-height rectangle through a custom GL shader, which receives its screen
 * position, height, tint and four factors as uniforms. The shader is created once in doInit, and
 * setSize rebuilds the quad's corners.
 */
package app.ui.skin

import android.opengl.GLES20
import kotlin.Pair
import gl.GlHelper
import gl.SpriteBatch
import shading.ShaderDefines
import rs.lib.mp.pixi.Drawable2

class TopCoverRenderable : Drawable2() {
    /**
     * Read only in createShader, so a change after doInit does not alter the shader; the value 3
     * selects the INVERSE define.
     */
    private var direction = 4
    private var width = 200
    private var height = 200
    private val vertices: FloatArray
    private val indices: ShortArray
    private val mesh: SpriteBatch
    private var factors: Array<Float>

    init {
        vertices = FloatArray(8)
        indices = ShortArray(6)
        mesh = SpriteBatch()
        factors = arrayOf(0.66f, 0.34f, 0.8f, 1.8f)
        updateVertices()
    }

    private fun createShader() {
        val defs: MutableSet<String> = LinkedHashSet<String>()
        if (this.direction == 3) defs.add("INVERSE")
        shader = renderer.shaderManager.createShader(
            renderer,
            "shaders/top_cover_renderable.glsl",
            ShaderDefines.of(*defs.toTypedArray())
        )
    }

    /**
     * Corners in order: (0,0), (w,0), (w,h), (0,h).
     */
    private fun updateVertices() {
        vertices[0] = 0f
        vertices[1] = 0f
        vertices[2] = width.toFloat()
        vertices[3] = 0f
        vertices[4] = width.toFloat()
        vertices[5] = height.toFloat()
        vertices[6] = 0f
        vertices[7] = height.toFloat()
    }

    override fun doDispose() {
        if (isGlInitialized) mesh.dispose()
        super.doDispose()
    }

    override fun doInit() {
        createShader()

        // Two triangles, 0-1-2 and 0-2-3, cover the quad.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        // Each vertex is two floats.
        mesh.attributes.add(Pair(2, GlHelper.getFloatType()))
    }

    override fun doRender(transform: FloatArray) {
        val shader = requireShader()
        shader.use()
        shader.setUniformMatrix("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val worldTransform = requestColorTransform()
        // Entries 4 to 6 of the color transform give the tint's red, green and blue; the
        // drawable's alpha is appended to them.
        val cr = worldTransform[4]
        val cg = worldTransform[5]
        val cb = worldTransform[6]

        val colorTransform: FloatArray = floatArrayOf(cr, cg, cb, alpha)
        shader.setUniform4fv("uColor", colorTransform, 1)

        val wt = this.worldTransform
        val x = wt[2]
        val y = wt[5]

        // y is measured up from the stage bottom; for example, y 150 on a stage 1000 high gives
        // 850.
        val data = floatArrayOf(x, requireStage().height - y, height.toFloat(), 0f)
        shader.setUniform4fv("uData", data, 1)
        shader.setUniform4fv(
            "uFactors", floatArrayOf(factors[0], factors[1], factors[2], factors[3]),
            1
        )
        mesh.draw(vertices, indices, 4)
    }

    @Suppress("unused")
    fun getFactors(): Array<Float> {
        return factors
    }

    fun getSecondFactor(): Float {
        return factors[1]
    }

    fun setSize(width: Int, height: Int) {
        // Unchanged sizes skip the vertex rebuild.
        if (this.width == width && this.height == height) return

        this.width = width
        this.height = height
        updateVertices()
    }

    fun setDirection(value: Int) {
        direction = value
    }

    companion object
}
