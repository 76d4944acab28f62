package rs.lib.mp.pixi

import android.opengl.GLES20
import gl.GlHelper
import gl.SpriteBatch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A circle centred on the origin, drawn in one flat colour: a disc, or a ring when it has a
 * thickness.
 */
class CircleShape : Drawable2(), Sprite {
    private val vertices = FloatArray((SEGMENTS + 1) * 4)
    private val mesh = SpriteBatch()

    var radius = 10f

    /**
     * Width of the ring, inwards from the radius; 0 fills the disc.
     */
    private var thickness = 0f

    init {
        color = 0xffffff
        mesh.attributes.add(Pair(2, GlHelper.getFloatType()))
        // Vertices come in pairs, outer and inner, round the circle.
        mesh.setPrimitiveType(GLES20.GL_TRIANGLE_STRIP)
    }

    override var width: Float
        get() = radius * 2
        set(value) { radius = value / 2 }

    override var height: Float
        get() = radius * 2
        set(value) { radius = value / 2 }

    /**
     * The circle fits the smaller side.
     */
    override fun setSize(w: Float, h: Float) {
        radius = min(w, h) / 2
    }

    fun setThickness(value: Float) {
        thickness = value
    }

    override fun hitTest(aX: Float, aY: Float): Boolean {
        return aX * aX + aY * aY <= radius * radius
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.requestShader(renderer, "shaders/simple.glsl")
    }

    override fun doRender(transform4: FloatArray) {
        if (!isGlInitialized) return
        val program = requireShader()
        program.use()
        program.setUniformMatrix("uMVMatrix", transform4, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val ct = requestColorTransform()
        program.setUniform4fv("col", floatArrayOf(ct[4], ct[5], ct[6], worldAlpha), 1)
        updateVertices()
        mesh.draw(vertices, null, (SEGMENTS + 1) * 2)
    }

    private fun updateVertices() {
        val inner = if (thickness > 0f) radius - thickness else 0f
        for (i in 0..SEGMENTS) {
            val a = 2 * PI * i / SEGMENTS
            val c = cos(a).toFloat()
            val s = sin(a).toFloat()
            vertices[i * 4] = c * radius
            vertices[i * 4 + 1] = s * radius
            vertices[i * 4 + 2] = c * inner
            vertices[i * 4 + 3] = s * inner
        }
    }

    companion object {
        private const val SEGMENTS = 32
    }
}
