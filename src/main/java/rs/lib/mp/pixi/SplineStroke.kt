/*
 * Draws a thick line through a list of points as a strip of quads, with optional Catmull-Rom
 * smoothing. updateBuffers first expands the points by subdivide. It then writes four vertices per
 * segment, 12 shorts each: position offset by ±lineWidth along the normal, a UV across and along
 * the stroke, the point color tinted by the composite multiplier, and the composite offset.
 * Interior joints are shifted along each segment so that neighbouring quads meet. doInit builds
 * the batch shader, with the NOTEX define unless textured. doRender rebuilds the buffer on every
 * frame and skips drawing when it is empty.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import kotlin.Pair
import gl.Color4
import gl.GlHelper
import gl.SpriteBatch
import geom.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import numeric.FloatUtils
import math.MathUtils
import shading.ShaderDefines

class SplineStroke(private val textured: Boolean = false) : Drawable2() {
    var texture: TextureRegion? = null
    /**
     * Values of 1 or less use the points as given. Larger values insert interpolated points
     * between each pair.
     */
    var subdivisions: Int = 1

    var points: Array<Vector2> = emptyArray()
    var colors: Array<Color4> = emptyArray()
    /**
     * Vertices are placed at ±lineWidth from the centre line, so the drawn width is twice this
     * value.
     */
    var lineWidth: Float = 1f

    private val mesh = SpriteBatch()
    private var indices = ShortArray(0)

    init {
        color = 0x317eba

        mesh.attributes.apply {
            add(Pair(2, GlHelper.vertexDataType()))
            add(Pair(2, GlHelper.vertexDataType()))
            add(Pair(4, GlHelper.vertexDataType()))
            add(Pair(4, GlHelper.vertexDataType()))
        }
    }

    /**
     * A count mismatch resets every color to opaque white, so colors must be assigned after
     * points.
     */
    private fun ensureColors() {
        if (points.size != colors.size) {
            colors = Array(points.size) { Color4(1f, 1f, 1f, 1f) }
        }
    }

    fun clear() {
        points = emptyArray()
        colors = emptyArray()
        indices = ShortArray(0)
    }

    private fun subdivide() : Array<Vector2> {
        if (subdivisions <= 1) return points
        // For example, 3 points with 4 subdivisions give 2 × 4 + 1 = 9 points.
        val n = (points.size - 1) * subdivisions + 1
        val arr = Array(n) { Vector2() }

        var outIdx = 0
        for (i in 0 until points.size - 1) {
            // Neighbour indices are clamped, so the first and last segments reuse their endpoint
            // as the outer control point.
            val p0 = points[max(i - 1, 0)]
            val p1 = points[i]
            val p2 = points[i + 1]
            val p3 = points[min(i + 2, points.size - 1)]

            for (sub in 0 until subdivisions) {
                // t runs from 0 up to but not including 1. The final point is appended after the
                // loop.
                val t = sub.toFloat() / subdivisions;
                arr[outIdx++] = MathUtils.catmullRom(p0, p1, p2, p3, t);
            }
        }

        arr[outIdx] = points.last()

        return arr
    }

    private fun updateBuffers() {
        // With fewer than two points the buffer is left as it is.
        if (points.size < 2) return

        ensureColors()

        val kps = subdivide()
        // Each segment has 4 vertices of 12 shorts, so 9 points make 8 segments and 384 shorts.
        val indicesSize = (kps.size - 1) * 4 * 3 * 4
        if (indices.size != indicesSize) {
            indices = ShortArray(indicesSize)
        }

        fun emitVertixBuffer(dfOffset:Int, x:Float, y: Float, u: Float, v: Float, col: Color4, offset: Color4) {
            indices[dfOffset + 0] = FloatUtils.floatToShort(x)
            indices[dfOffset + 1] = FloatUtils.floatToShort(y)
            indices[dfOffset + 2] = FloatUtils.floatToShort(u)
            indices[dfOffset + 3] = FloatUtils.floatToShort(v)

            val pr0 = dfOffset + 4
            indices[pr0 + 0] = FloatUtils.floatToShort(col.values[0])
            indices[pr0 + 1] = FloatUtils.floatToShort(col.values[1])
            indices[pr0 + 2] = FloatUtils.floatToShort(col.values[2])
            indices[pr0 + 3] = FloatUtils.floatToShort(col.values[3])

            val pr1 = dfOffset + 8
            indices[pr1 + 0] = FloatUtils.floatToShort(offset.values[0])
            indices[pr1 + 1] = FloatUtils.floatToShort(offset.values[1])
            indices[pr1 + 2] = FloatUtils.floatToShort(offset.values[2])
            indices[pr1 + 3] = FloatUtils.floatToShort(offset.values[3])
        }

        // This carries the joint shift computed at the end of one segment to the start of the
        // next.
        var prevX = 0.0f

        val ct = requestColorTransform()
        val topLeftCC  = Color4(ct[0], ct[1], ct[2], ct[3] * alpha)
        val bottomRightCC = Color4(ct[4], ct[5], ct[6], ct[7])

        // Multiplies a point color by the composite color
        fun tint(color: Color4) = Color4(
            topLeftCC.values[0] * color.values[0],
            topLeftCC.values[1] * color.values[1],
            topLeftCC.values[2] * color.values[2],
            topLeftCC.values[3] * color.values[3]
        )

        for (i in 0 until kps.size - 1) {
            // dir is the unit direction. The normal is dir rotated to (y, -x) and scaled to
            // lineWidth.
            val dir = kps[i + 1].subtract(kps[i]).normalize()
            val normal = Vector2(dir.values[1], -dir.values[0]).scale(lineWidth)

            val prevOffset = dir.scale(prevX)
            // This maps a subdivided segment back to its source point. With 4 subdivisions,
            // segment 5 uses colors 1 and 2.
            val colorIndex = i / max(subdivisions, 1)

            var dfOffset = i * 4 * 3 * 4
            var k = kps[i].subtract(normal).add(prevOffset)
            // u is 0 on the minus-normal side and 1 on the plus side. v is the fraction of the way
            // along the points.
            var ur = Vector2(0f, i.toFloat() / (kps.size - 1))
            if (texture != null) ur = texture!!.toAtlasUv(ur)

            emitVertixBuffer(dfOffset, k.values[0], k.values[1], ur.values[0], ur.values[1],
                tint(colors[colorIndex]), bottomRightCC)

            dfOffset += 12
            k = kps[i].add(normal).add(prevOffset)
            ur = Vector2(1f, i.toFloat() / (kps.size - 1))
            if (texture != null) ur = texture!!.toAtlasUv(ur)
            emitVertixBuffer(dfOffset, k.values[0], k.values[1], ur.values[0], ur.values[1],
                tint(colors[colorIndex]), bottomRightCC)

            dfOffset += 12
            var nextInPrevOffset = Vector2()
            // Only segments followed by another segment shift their end; the last segment ends
            // exactly at its point.
            if (i < kps.size - 2) {
                // Shift along the segment so the joint with the next segment lines up
                nextInPrevOffset = dir.add(kps[i + 2].subtract(kps[i + 1]).normalize()).normalize()
                // f is cross over dot of dir and the bisector, which is the tangent of half the
                // turn. A 90° turn gives f = 1 and a straight joint gives 0. The dot is floored at
                // 1e-6 to avoid dividing by zero.
                val f = (dir.values[0] * nextInPrevOffset.values[1] -
                        dir.values[1] * nextInPrevOffset.values[0]) /
                        max(dir.values[0] * nextInPrevOffset.values[0] + dir.values[1] * nextInPrevOffset.values[1], 1e-6f)

                // The shift is capped at lineWidth.
                prevX = lineWidth * min(abs(f), 1.0f)
                nextInPrevOffset = dir.scale(prevX)
            }

            // The end vertices are pulled back by the shift, and the next segment's start vertices
            // are pushed forward by the same amount through prevOffset.
            k = kps[i + 1].subtract(normal).subtract(nextInPrevOffset)
            ur = Vector2(0f, (i + 1).toFloat() / (kps.size - 1))
            if (texture != null) ur = texture!!.toAtlasUv(ur)

            emitVertixBuffer(dfOffset, k.values[0], k.values[1], ur.values[0], ur.values[1],
                tint(colors[colorIndex + 1]), bottomRightCC)

            dfOffset += 12
            k = kps[i + 1].add(normal).subtract(nextInPrevOffset)
            ur = Vector2(1f, (i + 1).toFloat() / (kps.size - 1))
            if (texture != null) ur = texture!!.toAtlasUv(ur)

            emitVertixBuffer(dfOffset, k.values[0], k.values[1], ur.values[0], ur.values[1],
                tint(colors[colorIndex + 1]), bottomRightCC)
        }
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        // An untextured stroke compiles the shader with NOTEX.
        shader = renderer.shaderManager.createShader(renderer, "shaders/render_batch.glsl",
            if (textured) ShaderDefines.none() else ShaderDefines.of("NOTEX"))
        updateBuffers()
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return
        updateBuffers()
        // Nothing to draw, for instance with fewer than two points on the first frame or after clear().
        if (indices.isEmpty()) return

        val shader = requireShader()
        shader.use()
        shader.setUniformMatrix("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // The vertex count is the buffer length divided by the 12 shorts per vertex.
        mesh.draw(indices, indices.size / 12)
    }

    companion object
}
