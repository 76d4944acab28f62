/*
 * Draws a line from startPoint to endPoint as a filled quad as wide as thickness, using a simple
 * shader and a mesh of two-float vertices. doInit requests the shader, fills the vertices and sets
 * the indices. Each render rebuilds the vertices, so changes to the points or thickness show up,
 * then sets the transform and color uniforms with alpha blending. The mesh is disposed only if GL
 * was initialized.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import gl.GlHelper
import gl.SpriteBatch
import geom.Vector2
import kotlin.math.hypot

class Segment : Drawable2() {
    private val vertices = FloatArray(8)
    /**
     * Two triangles, 0-1-2 and 2-3-0, cover the quad whose corners updateVertices writes in order.
     */
    private val indices = shortArrayOf(0, 1, 2, 2, 3, 0)

    var startPoint = Vector2()
    var endPoint = Vector2()
    var thickness = 1f

    private val mesh = SpriteBatch()

    init {
        color = 0x317eba
        mesh.attributes.add(Pair(2, GlHelper.getFloatType()))
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.requestShader(renderer, "shaders/simple.glsl")
        updateVertices()
        mesh.setIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return
        
        val program = requireShader()
        program.use()
        program.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val ct = requestColorTransform()
        // The first three components of col come from color-transform entries 4 to 6, and the
        // fourth is the node's alpha.
        val col = floatArrayOf(ct[4], ct[5], ct[6], alpha)
        program.setUniform4fv("col", col, 1)
        updateVertices()

        // 4 is the vertex count, matching the four corners packed in vertices.
        mesh.draw(vertices, null, 4)
    }

    // Builds a quad around the segment, offset along its perpendicular scaled by the thickness.
    private fun updateVertices() {
        val d = endPoint.subtract(startPoint)
        // The perpendicular is reduced to unit length, so the quad's width equals the thickness
        // whatever the segment's length.
        val n = Vector2(d.data[1], -d.data[0])
        // For start (0,0), end (10,0) and thickness 2, n=(0,-10) with len 10 scales to (0,-1),
        // giving corners (0,1), (0,-1), (10,-1), (10,1). A zero-length segment leaves n at zero,
        // so the quad collapses instead of dividing by zero.
        val len = hypot(d.data[0], d.data[1])
        if (len > 0f) {
            n.scale(thickness / 2f / len)
        }

        val v1 = startPoint.subtract(n)
        vertices[0] = v1.data[0]
        vertices[1] = v1.data[1]
        
        val v2 = startPoint.add(n)
        vertices[2] = v2.data[0]
        vertices[3] = v2.data[1]
        
        val v3 = endPoint.add(n)
        vertices[4] = v3.data[0]
        vertices[5] = v3.data[1]
        
        val v4 = endPoint.subtract(n)
        vertices[6] = v4.data[0]
        vertices[7] = v4.data[1]
    }
}
