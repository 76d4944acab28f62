/*
 * Draws a caller-supplied polygon as one batched mesh, optionally textured through a
 * TextureRegion. Each render, updateBuffers packs every vertex into 12 shorts: position, atlas UV,
 * the composite color multiplier with alpha, and the composite color offset. The mesh is
 * configured once in init with four attributes matching that layout and primitive type 6. doInit
 * must run before rendering, because it obtains the batch shader that doRender requires. After
 * binding the region's texture to unit 0, doRender draws the whole buffer with alpha blending.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import kotlin.Pair
import gl.Color4
import gl.GlHelper
import gl.SpriteBatch
import geom.Vector2
import numeric.FloatUtils

class QuadBatch: Drawable2() {
    var vertices: Array<Vector2> = emptyArray()
    var uvs: Array<Vector2> = emptyArray()
    var texture: TextureRegion? = null
    private val mesh = SpriteBatch()
    private var indices = ShortArray(0)

    /**
     * The attributes are declared in the order updateBuffers writes them, with 2, 2, 4 and 4
     * components per vertex. The packing loop's offsets depend on this order.
     */
    init {
        color = 0x317eba
        mesh.setPrimitiveType(6)
        mesh.attributes.apply {
            add(Pair(2, GlHelper.vertexDataType()))
            add(Pair(2, GlHelper.vertexDataType()))
            add(Pair(4, GlHelper.vertexDataType()))
            add(Pair(4, GlHelper.vertexDataType()))
        }
    }

    private fun updateBuffers() {
        // Fewer than three vertices throws IllegalStateException, so vertices must be assigned
        // before init and before each render.
        check(vertices.size > 2)

        // A length mismatch replaces every UV with (0, 0), which discards UVs that were set.
        // Assign uvs after vertices when both change.
        if (vertices.size != uvs.size) {
            uvs = Array(vertices.size) { Vector2(0f, 0f) }
        }

        // The first four floats of the transform are the multiplier and the last four are the
        // offset. Only the multiplier's alpha is scaled by this drawable's alpha.
        val ct = requestColorTransform()
        val topLeftCC  = Color4(ct[0], ct[1], ct[2], ct[3] * alpha)
        val bottomRightCC = Color4(ct[4], ct[5], ct[6], ct[7])

        // Each vertex takes 12 shorts, so 5 vertices need 60. The buffer is reallocated only when
        // the vertex count changes.
        val indicesSize = vertices.size * 3 * 4
        if (indices.size != indicesSize) {
            indices = ShortArray(indicesSize)
        }

        for (i in vertices.indices) {
            val dfOffset = i * 3 * 4
            // Without a texture every vertex samples UV (0, 0).
            val uv = (texture?.toAtlasUv(uvs[i]) ?: Vector2(0f, 0f))

            indices[dfOffset + 0] = FloatUtils.floatToShort(vertices[i].values[0])
            indices[dfOffset + 1] = FloatUtils.floatToShort(vertices[i].values[1])
            indices[dfOffset + 2] = FloatUtils.floatToShort(uv.values[0])
            indices[dfOffset + 3] = FloatUtils.floatToShort(uv.values[1])

            val pr0 = dfOffset + 4
            indices[pr0 + 0] = FloatUtils.floatToShort(topLeftCC.values[0])
            indices[pr0 + 1] = FloatUtils.floatToShort(topLeftCC.values[1])
            indices[pr0 + 2] = FloatUtils.floatToShort(topLeftCC.values[2])
            indices[pr0 + 3] = FloatUtils.floatToShort(topLeftCC.values[3])

            val pr1 = dfOffset + 8
            indices[pr1 + 0] = FloatUtils.floatToShort(bottomRightCC.values[0])
            indices[pr1 + 1] = FloatUtils.floatToShort(bottomRightCC.values[1])
            indices[pr1 + 2] = FloatUtils.floatToShort(bottomRightCC.values[2])
            indices[pr1 + 3] = FloatUtils.floatToShort(bottomRightCC.values[3])
        }
    }

    override fun doDispose() {
        // GL resources are released only if they were created. The region's underlying texture is
        // disposed here along with the mesh.
        if (isGlInitialized) {
            texture?.texture?.dispose()
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.requestShader(renderer, "shaders/render_batch.glsl")
        updateBuffers()
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return

        // The buffer is rebuilt each frame, so changes to vertices, uvs, color or alpha apply
        // without further calls.
        updateBuffers()

        val shader = requireShader()
        shader.use()
        shader.setUniformMatrix("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        texture?.texture?.bindToUnit(0)
        // The vertex count is the buffer length divided by the 12 shorts per vertex.
        mesh.draw(indices, indices.size / 12)
    }

    companion object

    /**
     * Draws one quad over [rect] sampling [uv], with the shader in use.
     */
    fun draw(rect: Rect2, uv: Rect2) {
        val data = floatArrayOf(
            rect.x, rect.y, uv.x, uv.y,
            rect.right, rect.y, uv.right, uv.y,
            rect.right, rect.bottom, uv.right, uv.bottom,
            rect.x, rect.bottom, uv.x, uv.bottom)
        mesh.draw(data, null, 4)
    }
}
