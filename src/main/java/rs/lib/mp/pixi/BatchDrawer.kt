/*
 * Batches 2D display objects into OpenGL ES 2 draw calls. renderFrame clears the screen and walks
 * the stage tree through drawObject. drawObject queues sprites and meshes as quads in a shared
 * buffer, and draws shapes and custom renderables directly after flushing what is pending. The
 * pending texture, blend mode, clip, premultiplied flag and mask live in fields. Any change in
 * them forces flush, which draws the quads with a lazily created shader variant and resets that
 * state. Masks are drawn into the stencil buffer and flushed before the masked object is queued.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLU
import app.log.Logger
import core.NativeContext
import app.services.CrashlyticsFacade
import gl.Color4
import gl.GlHelper
import gl.ShaderProgram
import gl.SpriteBatch
import geom.Vector2
import java.util.LinkedHashSet
import app.mathutil.NumberUtils
import numeric.FloatUtils
import kotlin.Pair as ActionResult
import tuples.pairOf

/**
 * Upper bound on quads per batch; with four vertices and six indices per quad it sizes every
 * buffer below, and the largest vertex index, 8191, still fits in a Short.
 */
const val MAX_BATCH_QUADS = 2048
private const val MAX_VERTICES = MAX_BATCH_QUADS * 4
/**
 * Two floats per vertex, the x and y position, held here until flush packs them into the vertex
 * stream.
 */
private const val FLOAT_H_SIZE = MAX_VERTICES * 2
/**
 * Ten shorts (20 bytes) per vertex: four for the position float bits, two for texture coordinates
 * and two for each of two four-byte colours.
 */
private const val BYTE_H_SIZE = MAX_VERTICES * 10
private const val MAX_INDICES = MAX_BATCH_QUADS * 6

/**
 * Holds one pending batch at a time; every path that issues its own GL calls flushes first, so
 * output keeps tree order.
 */
class BatchDrawer(private val renderer: MpPixiRenderer, private val native: NativeContext) {
    /**
     * Texture object of the pending batch, compared by identity; only addMesh sets it, and flush
     * binds a texture only when it is non-null.
     */
    private var currentTexture: MpTexture? = null

    /**
     * Clip of the pending batch; null after flush, so the next quad's clip is accepted without
     * comparison.
     */
    private var clipRect: Rect2? = null

    /**
     * Mask being drawn into the stencil buffer; while non-null, flush picks the discard shader.
     */
    private var currentMask: DisplayObject? = null

    /**
     * Marks a batch of premultiplied-alpha meshes; selects the PMA shader and ONE as source blend
     * factor.
     */
    private var premultiplied = false

    private var plainShader: ShaderProgram? = null

    private var pmaShader: ShaderProgram? = null

    private var discardShader: ShaderProgram? = null

    /**
     * Flushes and direct draws in the current frame; renderFrame moves it to lastFlushCount and
     * resets it.
     */
    private var flushCount = 0

    private var spriteCount = 0

    /**
     * Also the base for write offsets: quad q starts at vertices[q * 8] and vertexData[q * 40].
     */
    private var batchQuadCount = 0

    /**
     * -1 means no quad yet, so the first quad never flushes over a texture change.
     */
    private var textureId: Int = -1

    /**
     * -1 matches no real mode, so the first quad after construction calls flush, which returns at
     * once on the empty batch.
     */
    private var blendMode: Int = -1

    private val vertices: FloatArray = FloatArray(FLOAT_H_SIZE)

    /**
     * Interleaved stream passed to the GL buffer; position slots are filled from vertices only
     * during flush.
     */
    private val vertexData: ShortArray = ShortArray(BYTE_H_SIZE)

    private val vertexBuffer: SpriteBatch = SpriteBatch()

    /**
     * When true, shapes and meshes whose global bounds lie wholly outside 0..width by 0..height
     * are skipped.
     */
    private var cullingEnabled = true

    init {
        // Attribute order must match the ten-short slot: position as two floats (slots 0-3),
        // texture coordinates as two shorts (4-5), then two four-byte colours (6-7 and 8-9).
        vertexBuffer.attributes().add(ActionResult(2, GlHelper.floatType()))
        vertexBuffer.attributes().add(ActionResult(2, GlHelper.shortType()))

        vertexBuffer.attributes().add(ActionResult(4, GlHelper.byteType()))
        vertexBuffer.attributes().add(ActionResult(4, GlHelper.byteType()))

        // The index buffer is fixed, since every quad uses the same two-triangle pattern offset by
        // four vertices.
        vertexBuffer.setIndices(createIndices())
    }

    /**
     * Variants of one shader file, chosen by the set of define names; the set keeps insertion
     * order, so WITH_DISCARD precedes PMA.
     */
    private fun createShader(pma: Boolean, withDiscard: Boolean): ShaderProgram {
        val set = LinkedHashSet<String>()
        if (withDiscard) set.add("WITH_DISCARD")
        if (pma) set.add("PMA")
        return renderer.shaderManager.loadShader(renderer, "shaders/render_batch.glsl", set)
    }

    private fun createIndices(): ShortArray {
        val indices = ShortArray(MAX_INDICES)
        // Two triangles per quad: (0, 1, 2) and (0, 2, 3)
        for (i in 0 until MAX_BATCH_QUADS) {
            // Example: quad 1 uses vertices 4-7 and fills indices 6-11 with 4, 5, 6, 4, 6, 7.
            indices[i * 6 + 0] = (i * 4 + 0).toShort()
            indices[i * 6 + 1] = (i * 4 + 1).toShort()
            indices[i * 6 + 2] = (i * 4 + 2).toShort()
            indices[i * 6 + 3] = (i * 4 + 0).toShort()
            indices[i * 6 + 4] = (i * 4 + 2).toShort()
            indices[i * 6 + 5] = (i * 4 + 3).toShort()
        }
        return indices
    }

    private fun drawShape(d: Drawable2) {
        val hitRect = d.getHitRect()
        // Culling needs a hit rect and the object's own opt-in; the rect is shifted by x and y,
        // taken to global space, and dropped only when wholly off screen.
        if (cullingEnabled && hitRect != null && d.getUseCulling()) {
            val rect = Rect2(hitRect.x, hitRect.y, hitRect.width, hitRect.height)
            rect.x += d.x
            rect.y += d.y
            d.rectLocalToGlobal(rect, rect)
            if (rect.x > this.renderer.width || rect.y > this.renderer.height || rect.x + rect.width < 0.0f || rect.y + rect.height < 0.0f) {
                return
            }
        }
        // Shapes render with their own GL calls, so pending quads must be drawn first to stay
        // beneath them.
        flush()

        // The renderer's draw context overrides the shape's clip; if both are null, checkNotNull
        // throws.
        val clip = checkNotNull(this.renderer.drawContext ?: d.worldClipRect)
        var scissorTestEnabled = false
        if (clip.area > 0.0f) {
            GLES20.glEnable(3089)
            scissorTestEnabled = true
            // If viewMatrix[5] is -2/600 this gives 600; GL scissor y counts from the bottom, so a
            // clip at y 100 with height 50 becomes 600 - 100 - 50 = 450.
            val scissorH = NumberUtils.roundToInt(-2.0 / this.renderer.viewMatrix[5])
            GLES20.glScissor(clip.x.toInt(), scissorH - clip.y.toInt() - clip.height.toInt(), clip.width.toInt(), clip.height.toInt())
        }
        val projectionMatrix = this.renderer.viewMatrix

        d.render(this.renderer, projectionMatrix)

        if (scissorTestEnabled) {
            GLES20.glDisable(3089)
        }
        this.flushCount += 1
    }

    private fun drawChildren(c: DisplayContainer) {
        val children = c.getChildren()
        val len = children.size
        // Size is read once; only world-visible children are drawn, in list order, so later ones
        // paint over earlier ones.
        for (i in 0 until len) {
            val child = children[i]
            if (child.isWorldVisible) {
                drawObject(child)
            }
        }
    }

    private fun drawCustomRenderable(r: PixiRenderListener) {
        flush()
        val tmpMatrixO = this.renderer.tmpMatrix
        val contextO = this.renderer.drawContext

        // During the listener's render it sees no extra matrix and no draw context; both are
        // restored afterwards for later siblings.
        this.renderer.tmpMatrix = null
        this.renderer.drawContext = null

        r.render(this.renderer)

        this.renderer.tmpMatrix = tmpMatrixO
        this.renderer.drawContext = contextO

        this.flushCount += 1
    }

    private fun addSprite(d: Rectangle) {
        // Unlike the mesh path, a null clip is allowed here; stored as clipRect, it skips the clip
        // comparison for the next quad.
        val clip = this.renderer.drawContext ?: d.worldClipRect

        // A sprite never joins a premultiplied batch; a full buffer or a new texture id or blend
        // mode also ends the batch. The clip test is needed only when no flush ran, since flush
        // clears clipRect.
        if (batchQuadCount >= MAX_BATCH_QUADS || (textureId != -1 && textureId != d.textureId) || blendMode != d.blendMode || premultiplied) {
            flush()
        } else {
            val currentClip = this.clipRect
            if (currentClip != null && !currentClip.isEqualTo(clip)) {
                flush()
            }
        }

        val wtm = d.worldTransform
        val ctm = this.renderer.tmpMatrix
        // Applies tmpMatrix after the world transform; both are 2x3 row-major affines (x' = m0*x +
        // m1*y + m2, y' = m3*x + m4*y + m5), reordered into a, b, c, d, tx, ty.
        val tm = if (ctm != null) {
            floatArrayOf(
                    ctm[0] * wtm[0] + ctm[1] * wtm[3],
                    ctm[3] * wtm[0] + ctm[4] * wtm[3],
                    ctm[0] * wtm[1] + ctm[1] * wtm[4],
                    ctm[3] * wtm[1] + ctm[4] * wtm[4],
                    ctm[0] * wtm[2] + ctm[1] * wtm[5] + ctm[2],
                    ctm[3] * wtm[2] + ctm[4] * wtm[5] + ctm[5]
            )
        } else {
            floatArrayOf(wtm[0], wtm[3], wtm[1], wtm[4], wtm[2], wtm[5])
        }
        val a = tm[0]
        val b = tm[1]
        val c = tm[2]
        val d_ = tm[3]
        val tx = tm[4]
        val ty = tm[5]

        val pixelAlpha = d.worldAlpha
        val corners = checkNotNull(d.corners)
        val cornerColors = d.cornerColors
        // Sprite writes start at slot 6 of each vertex: slots 6-7 are zeroed and the corner colour
        // fills 8-9; texture coordinate slots 4-5 are not written here.
        var vIndex = batchQuadCount * 10 * 4 + 4 + 2
        var fvIndex = batchQuadCount * 2 * 4
        for (i in 0 until 4) {
            val (x, y) = pairOf(corners[i * 2], corners[i * 2 + 1])
            vertices[fvIndex + 0] = a * x + c * y + tx
            vertices[fvIndex + 1] = b * x + d_ * y + ty

            // Each channel scales to 0..255 and is masked to one byte; alpha also takes
            // worldAlpha, so 0.5 world alpha with corner alpha 1.0 gives 127.
            val r = (255.0f * cornerColors[i * 4 + 0]).toInt() and 0xff
            val g = (255.0f * (cornerColors[i * 4 + 1])).toInt() and 0xff
            val b = (255.0f * (cornerColors[i * 4 + 2])).toInt() and 0xff
            val alpha = (pixelAlpha * cornerColors[i * 4 + 3] * 255.0f).toInt() and 0xff
            vertexData[vIndex + 0] = 0
            vertexData[vIndex + 1] = 0
            // Two bytes per short: red low with green above it, then blue low with alpha above.
            vertexData[vIndex + 2] = ((g shl 8) or r).toShort()
            vertexData[vIndex + 3] = (b or (alpha shl 8)).toShort()
            vIndex += 10
            fvIndex += 2
        }
        // State is stored after the quad is written, so the next call compares against this quad.
        this.textureId = d.textureId
        this.clipRect = clip
        this.blendMode = d.blendMode
        this.batchQuadCount += 1
        this.spriteCount += 1
    }

    private fun addMesh(m: Sprite2) {
        // Mesh culling uses width and height from the local origin, with no hit rect or per-object
        // opt-in.
        if (this.cullingEnabled) {
            val rect = Rect2(0.0f, 0.0f, m.width, m.height)
            m.rectLocalToGlobal(rect, rect)
            if (rect.x > this.renderer.width || rect.y > this.renderer.height || rect.x + rect.width < 0.0f || rect.y + rect.height < 0.0f) {
                return
            }
        }
        val textureRegion = checkNotNull(m.textureRegion)
        val frame = textureRegion.frame
        val blendMode = m.blendMode
        val clip = checkNotNull(this.renderer.drawContext ?: m.worldClipRect)
        val texture = textureRegion.texture
        val textureId = m.textureId
        val premultiplied = m.premultiplied
        val clipRect = this.clipRect
        // Checks run in order: full buffer, another texture object, then texture id, blend mode or
        // premultiplied flag, then clip; any one starts a new batch.
        if (this.batchQuadCount >= MAX_BATCH_QUADS) {
            flush()
        } else {
            if (currentTexture != null && currentTexture !== texture) {
                flush()
            } else {
                if ((this.textureId != -1 && this.textureId != textureId) || this.blendMode != blendMode || this.premultiplied != premultiplied) {
                    flush()
                } else {
                    if (clipRect != null && !clipRect.isEqualTo(clip)) {
                        flush()
                    }
                }
            }
        }
        val qIndex = batchQuadCount
        val cs = m.corners
        // Explicit corners win; otherwise the quad is the frame rectangle in texture pixels, in
        // the order (0,0), (w,0), (w,h), (0,h).
        val quad = if (cs != null) {
            arrayOf(Vector2(cs[0], cs[1],), Vector2(cs[2], cs[3],), Vector2(cs[4], cs[5],), Vector2(cs[6], cs[7],))
        } else {
            arrayOf(Vector2(0.0f, 0.0f,), Vector2(frame.width, 0.0f,), Vector2(frame.width, frame.height,), Vector2(0.0f, frame.height,))
        }
        val w = 1.0f / texture.width
        val h = 1.0f / texture.height
        // Normalised frame bounds u0, v0, u1, v1; for a 512-wide texture and a frame at x 128 with
        // width 64, u0 is 0.25 and u1 is 0.375.
        val cf = Color4(w * frame.x, h * frame.y, w * (frame.x + frame.width), h * (frame.y + frame.height))
        // For a texture not yet uploaded both v values are mirrored, so v 0.25 becomes 0.75.
        if (!texture.isUploaded) {
            cf.components()[1] = 1.0f - cf.components()[1]
            cf.components()[3] = 1.0f - cf.components()[3]
        }
        val normalIndices = shortArrayOf(
                FloatUtils.toNormalizedShort(cf.components()[0]),
                FloatUtils.toNormalizedShort(cf.components()[1]),
                FloatUtils.toNormalizedShort(cf.components()[2]),
                FloatUtils.toNormalizedShort(cf.components()[3])
        )
        val wtm = m.worldTransform
        val ds = texture.downscale
        val ctm = this.renderer.tmpMatrix
        val tm = if (ctm != null) {
            // Same composition as for sprites, except the linear terms are divided by the texture
            // downscale. Translation is not scaled.
            floatArrayOf(
                    (ctm[0] * wtm[0] + ctm[1] * wtm[3]) / ds,
                    (ctm[3] * wtm[0] + ctm[4] * wtm[3]) / ds,
                    (ctm[0] * wtm[1] + ctm[1] * wtm[4]) / ds,
                    (ctm[3] * wtm[1] + ctm[4] * wtm[4]) / ds,
                    ctm[0] * wtm[2] + ctm[1] * wtm[5] + ctm[2],
                    ctm[3] * wtm[2] + ctm[4] * wtm[5] + ctm[5]
            )
        } else {
            // Example: with downscale 2 and an identity world transform, a corner at (100, 0)
            // lands at (50, 0) before translation.
            floatArrayOf(wtm[0] / ds, wtm[3] / ds, wtm[1] / ds, wtm[4] / ds, wtm[2], wtm[5])
        }
        val a = tm[0]
        val b = tm[1]
        val c = tm[2]
        val d_ = tm[3]
        val tx = tm[4]
        val ty = tm[5]

        var vIndex = batchQuadCount * 10 * 4 + 4
        var fvIndex = batchQuadCount * 2 * 4

        // Out-of-range offsets are logged to the crash reporter with the mesh's and its parent's
        // names and strings, then an exception stops rendering; checkNotNull throws first if the
        // mesh has no parent.
        if (qIndex > 50000 || vIndex > 100000) {
            val extra = CrashlyticsFacade.Companion
            extra.setLong("vIndex", vIndex.toLong())
            extra.setLong("quadCount", batchQuadCount.toLong())
            extra.setString("sprite.name", m.name)
            val sprite = m.toString()
            extra.setString("sprite", sprite)
            extra.setString("parent.name", checkNotNull(m.parent).name)
            extra.setString("parent", m.parent.toString())
            throw IllegalStateException("Too much to render")
        }

        val vertexColors = m.vertexColors
        val cornerColors = m.cornerColors
        // Mesh alpha is the world alpha. The second colour uses the corner alpha alone.
        val pixelAlpha = m.worldAlpha
        // Index pairs into (u0, v0, u1, v1): corner 0 gets (u0, v0), 1 (u1, v0), 2 (u1, v1), 3
        // (u0, v1), matching the default quad order.
        val indices = intArrayOf(0, 1, 2, 1, 2, 3, 0, 3)
        for (i in 0 until 4) {
            val p: FloatArray = quad[i].coords()
            val x = p[0]
            val y = p[1]
            vertices[fvIndex + 0] = a * x + c * y + tx
            vertices[fvIndex + 1] = b * x + d_ * y + ty
            fvIndex += 2
            val r1 = (255.0f * vertexColors[i * 4 + 0]).toInt() and 0xff
            val g1 = (255.0f * vertexColors[i * 4 + 1]).toInt() and 0xff
            val b1 = (255.0f * vertexColors[i * 4 + 2]).toInt() and 0xff
            val alpha1 = (pixelAlpha * vertexColors[i * 4 + 3] * 255.0f).toInt() and 0xff
            val r2 = (255.0f * cornerColors[i * 4 + 0]).toInt() and 0xff
            val g2 = (255.0f * cornerColors[i * 4 + 1]).toInt() and 0xff
            val b2 = (255.0f * cornerColors[i * 4 + 2]).toInt() and 0xff
            val alpha2 = (255.0f * cornerColors[i * 4 + 3]).toInt() and 0xff
            // Mesh vertices fill slots 4-9: texture coordinates, the vertex colour with world
            // alpha, then the corner colour.
            vertexData[vIndex + 0] = normalIndices[indices[i * 2 + 0]]
            vertexData[vIndex + 1] = normalIndices[indices[i * 2 + 1]]
            vertexData[vIndex + 2] = ((g1 shl 8) or r1).toShort()
            vertexData[vIndex + 3] = (b1 or (alpha1 shl 8)).toShort()
            vertexData[vIndex + 4] = ((g2 shl 8) or r2).toShort()
            vertexData[vIndex + 5] = (b2 or (alpha2 shl 8)).toShort()
            vIndex += 10
        }
        // Unlike addSprite, a mesh also records its texture object and premultiplied flag, which
        // flush uses for binding and shader choice.
        this.currentTexture = texture
        this.textureId = textureId
        this.blendMode = blendMode
        this.clipRect = clip
        this.premultiplied = premultiplied
        this.batchQuadCount += 1
        this.spriteCount += 1
    }

    private val plainShaderProgram: ShaderProgram
        get() {
            // Each variant is created on first use and cached for the drawer's lifetime.
            if (this.plainShader == null) {
                this.plainShader = createShader(false, false)
            }
            return this.plainShader as ShaderProgram
        }

    private val pmaShaderProgram: ShaderProgram
        get() {
            if (this.pmaShader == null) {
                this.pmaShader = createShader(true, false)
            }
            return this.pmaShader as ShaderProgram
        }

    private val discardShaderProgram: ShaderProgram
        get() {
            if (this.discardShader == null) {
                this.discardShader = createShader(false, true)
            }
            return this.discardShader as ShaderProgram
        }

    var isInvalidated = false
        private set

    var lastFlushCount = 0
        private set

    var lastSpriteCount = 0
        private set

    fun invalidate() {
        this.isInvalidated = true
    }

    fun flush() {
        if (this.batchQuadCount == 0) {
            return
        }
        val texture = this.currentTexture
        if (texture != null) {
            // With the texture's GL object gone, the quads are dropped undrawn; only count,
            // texture and clip are reset here.
            if (!texture.isGlAllocated) {
                this.batchQuadCount = 0
                this.currentTexture = null
                this.clipRect = null
                return
            }
            texture.bindToUnit(0)
        }
        this.flushCount += 1
        GLES20.glEnable(3042)
        // Blend mode 0 uses normal alpha blending (SRC_ALPHA, ONE_MINUS_SRC_ALPHA), or ONE as the
        // source factor for premultiplied colour. Any other mode blends additively (SRC_ALPHA, ONE).
        if (this.blendMode == 0) {
            // While the renderer is disposing, alpha gets its own factors (ONE,
            // ONE_MINUS_SRC_ALPHA), while colour blends as normal.
            if (this.renderer.isDisposing) {
                GLES20.glBlendFuncSeparate(770, 771, 1, 771)
            } else {
                val sfactor = if (this.premultiplied) 1 else 770
                GLES20.glBlendFunc(sfactor, 771)
            }
        } else {
            GLES20.glBlendFunc(770, 1)
        }
        val clip = this.clipRect
        if (clip != null && clip.area > 0.0f) {
            // Same bottom-up scissor conversion as in drawShape.
            val scissorH = NumberUtils.roundToInt(-2.0 / this.renderer.viewMatrix[5])
            GLES20.glEnable(3089)
            GLES20.glScissor(clip.x.toInt(), scissorH - clip.y.toInt() - clip.height.toInt(), clip.width.toInt(), clip.height.toInt())
        }

        // Priority is mask first, then premultiplied, then plain.
        val shaderProgram = if (this.currentMask != null) discardShaderProgram else if (this.premultiplied) pmaShaderProgram else plainShaderProgram

        shaderProgram.bind()
        val viewMatrix = this.renderer.viewMatrix
        shaderProgram.setUniformMatrix(0, viewMatrix, 1)
        // Store each vertex position as raw float bits in the first four shorts of its slot
        for (i in 0 until this.batchQuadCount * 4) {
            val x = java.lang.Float.floatToRawIntBits(this.vertices[i * 2 + 0])
            val y = java.lang.Float.floatToRawIntBits(this.vertices[i * 2 + 1])
            this.vertexData[i * 10 + 0] = x.toShort()
            // Low 16 bits go in the first short, high 16 in the second; 1.0f, bits 0x3F800000,
            // stores 0x0000 then 0x3F80.
            this.vertexData[i * 10 + 1] = (x ushr 16).toShort()
            this.vertexData[i * 10 + 2] = y.toShort()
            this.vertexData[i * 10 + 3] = (y ushr 16).toShort()
        }
        // Three quads draw 18 indices over 120 shorts.
        this.vertexBuffer.draw(this.vertexData, null, 4, this.batchQuadCount * 6, this.batchQuadCount * 10 * 4)

        if (clip != null && clip.area > 0.0f) {
            GLES20.glDisable(3089)
        }

        // textureId and blendMode are kept, so the next quad is still compared with them.
        this.batchQuadCount = 0
        this.currentTexture = null
        this.clipRect = null
        this.premultiplied = false
    }

    fun renderFrame() {
        val stage = checkNotNull(this.renderer.stage)
        this.spriteCount = 0
        val stageColor = stage.getColorRgb()
        GLES20.glClearColor(stageColor[0], stageColor[1], stageColor[2], 1.0f)
        GLES20.glClear(16384)
        // lastFlushCount receives the previous frame's count, while lastSpriteCount below receives
        // this frame's.
        this.lastFlushCount = this.flushCount
        this.flushCount = 0
        val children = stage.getChildren()
        val len = children.size
        for (i in 0 until len) {
            val child = children[i]
            if (child.isWorldVisible) {
                drawObject(child)
            }
        }
        // Draws quads left after the last child before the surface is reported ready.
        flush()

        this.renderer.onSurfaceReady()

        this.lastSpriteCount = this.spriteCount
        this.spriteCount = 0
    }

    fun drawObject(dob: DisplayObject) {
        val m = dob.mask
        if (m != null) {
            // Pending quads must be drawn before the stencil is cleared, or they would be clipped
            // by this mask.
            flush()
            // Render the mask into the stencil buffer only
            GLES20.glClear(1024)
            // Only alpha stays writable; every mask fragment passes (ALWAYS) and increments the
            // stencil (INCR on pass, KEEP otherwise).
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(7680, 7680, 7682)
            GLES20.glStencilFunc(519, 0, 0)
            GLES20.glEnable(2960)

            val shaderProgram = this.discardShaderProgram
            shaderProgram.bind()
            // Makes the mask's own flush use the discard shader.
            this.currentMask = m
            drawObject(m)
            flush()
            this.currentMask = null

            GLES20.glColorMask(true, true, true, true)
            // Content then draws only where 0 < stencil, that is, where the mask incremented it.
            GLES20.glStencilFunc(513, 0, -1)
            val err = GLES20.glGetError()
            if (err != 0) {
                Logger.log("Error: " + GLU.gluErrorString(err))
            }
        }

        // The first matching type wins, so a Rectangle that is also a Sprite2 or Drawable2 is
        // batched as a sprite.
        if (dob is Rectangle) {
            addSprite(dob)
        } else if (dob is Sprite2) {
            addMesh(dob)
        } else if (dob is Drawable2) {
            drawShape(dob)
        }
        // A PixiRenderListener draws itself in place of a child walk, even when it is also a
        // container.
        if (dob is PixiRenderListener) {
            drawCustomRenderable(dob)
        } else if (dob is DisplayContainer) {
            drawChildren(dob)
        }
        if (m != null) {
            // Masked content must be flushed while the stencil test is still enabled.
            flush()
            GLES20.glDisable(2960)
        }

        if (m != null) {
            this.currentMask = null
            flush()
        }
    }

    companion object
}
