package rs.lib.mp.pixi

import android.opengl.GLES20
import geom.Vector2
import gl.GlHelper
import gl.SpriteBatch
import shading.ShaderDefines

/**
 * A convex polygon through [vertices], filled as a triangle fan with the colour, or with its
 * [texture] mapped by [uvs] (0..1 across the texture region).
 */
class Convex : Drawable2() {
    var vertices: Array<Vector2> = emptyArray()
    var uvs: Array<Vector2> = emptyArray()
    var texture: TextureRegion? = null

    private val mesh = SpriteBatch()

    init {
        color = 0xffffff
        mesh.attributes.apply {
            add(Pair(2, GlHelper.getFloatType()))
            add(Pair(2, GlHelper.getFloatType()))
            add(Pair(4, GlHelper.getFloatType()))
            add(Pair(4, GlHelper.getFloatType()))
        }
        mesh.setPrimitiveType(GLES20.GL_TRIANGLE_FAN)
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.createShader(renderer, "shaders/render_batch.glsl", ShaderDefines.none())
    }

    override fun doRender(transform4: FloatArray) {
        if (!isGlInitialized || vertices.size < 3) return
        val program = requireShader()
        program.use()
        program.setUniformMatrix("uMVMatrix", transform4, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        mesh.draw(buildVertices(), null, vertices.size)
    }

    /** Per vertex: x, y, u, v, the colour multipliers and the colour offsets. */
    private fun buildVertices(): FloatArray {
        val ct = requestColorTransform()
        val data = FloatArray(vertices.size * 12)
        for (i in vertices.indices) {
            val uv = uvs.getOrElse(i) { Vector2() }
            val atlasUv = texture?.toAtlasUv(uv) ?: uv
            val o = i * 12
            data[o] = vertices[i].x
            data[o + 1] = vertices[i].y
            data[o + 2] = atlasUv.x
            data[o + 3] = atlasUv.y
            for (k in 0 until 4) data[o + 4 + k] = ct[k]
            data[o + 7] *= worldAlpha
            for (k in 0 until 4) data[o + 8 + k] = ct[4 + k]
        }
        return data
    }
}
