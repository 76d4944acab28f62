/*
 * Draws one texture region as a quad whose four corners each carry a position, a colour multiplier
 * and a colour offset. Corner positions stay null until setVertex, setSize or a width or height
 * setter writes them. Until then width and height come from the region frame divided by the
 * texture downscale. The scale setter folds the texture's own scale into the display scale.
 * Flipping mirrors the sprite through a negative scaleX and a pivot at the frame's right edge.
 * updateColorTransform combines the parent's colour transform with this sprite's and copies the
 * result into all four corners.
 */
package rs.lib.mp.pixi

import color.ColorTransforms
import kotlin.math.abs
import kotlin.math.max

open class Sprite2(texture: TextureRegion?, private val noTextureScale: Boolean = false) : DisplayContainer(), Sprite {
    @JvmField
    var kind = 0
    var texture: TextureRegion? = null
        private set
    private var flipped = false
    private var fitWidth = false
    private var flipSign = 1f
    /**
     * Four corners times RGBA; every entry starts at 1, so an untouched sprite is not tinted.
     */
    private val colorMultiplier: FloatArray = FloatArray(16) { 1f }
    /**
     * Same four-corner RGBA layout as colorMultiplier, but every entry starts at zero.
     */
    private val colorOffset: FloatArray = FloatArray(16)
    /**
     * Corner positions as x,y pairs for corners 0 to 3. Once this array exists, width and height
     * are read from it instead of from the texture frame.
     */
    private var bounds: FloatArray? = null
    /**
     * The value 1 means getFrameMode returns the texture's flags instead of this field.
     */
    private var frameMode = 1

    init {
        isRenderable = true
        this.texture = texture
        if (texture != null && !this.noTextureScale) {
            super.scale = texture.texture.scale
            super.scaleX = scaleX * flipSign
        }
    }

    /**
     * Throws before super.doAdded when the region's texture is not registered with its manager.
     * The message lists the name and hash of every registered texture. A sprite with no texture is
     * added normally.
     */
    override fun doAdded() {
        val region = this.texture
        if (region != null) {
            val tex = region.texture
            if (!tex.textureManager.isRegistered(tex)) {
                val textures = tex.textureManager.textures
                val size = textures.size
                var s = ""
                for (i in 0 until size) {
                    val t: MpTexture = textures[i]
                    s = s + "texture, name=" + t.name + ", hash=" + t.hashCode() + "\n"
                }
                val message = "texture is not registered, texture.name=" + tex.name + ", disposed=" + tex.isDisposed +
                        ", baseTexture=" + tex.hashCode()
                throw RuntimeException(message + "\ntextures...\n" + s)
            }
        }
        super.doAdded()
    }

    fun vertexPositions(): FloatArray? = bounds

    fun vertexColors(): FloatArray = colorMultiplier

    fun vertexColorOffsets(): FloatArray = colorOffset

    fun setTextureRegion(value: TextureRegion?) {
        updateTexture(value)
    }

    fun getColorOffset(): FloatArray {
        return this.colorOffset
    }

    /**
     * With bounds, height is the y of corner 2 minus the y of corner 1, clamped at zero and
     * multiplied by scale. Without bounds it is the frame height times scaleY over the downscale.
     * For example, frame height 50, scaleY 1 and downscale 0.5 give 100.
     */
    override var height: Float
        get() {
        val v = this.bounds
        if (v != null) {
            return scale * max(0.0f, v[5] - v[3])
        }
        val txf = this.texture
        if (txf != null) {
            val f = txf.frame ?: return 0f
            return abs(f.height * scaleY / getTextureScale())
        }
        return 0f
    }
        set(value) {
        // Dividing by scale undoes the width getter's multiplication, so the raw corner width is
        // kept while the height changes.
        val newWidth = width / scale
        setVertex(0, 0f, 0f)
        setVertex(1, newWidth, 0f)
        setVertex(2, newWidth, value)
        setVertex(3, 0f, value)
        scaleY = 1f
    }

    /**
     * Unless noTextureScale is set or there is no texture, the value is multiplied by the
     * texture's scale, so scale reads back that product rather than the value set.
     */
    override var scale: Float
        get() = super.scale
        set(scale) {
        if (this.noTextureScale || this.texture == null) {
            super.scale = scale
        } else {
            super.scale = scale * requireTexture().texture.scale
        }
        // Reapplies the flip sign to scaleX after the base scale has been written.
        scaleX = scaleX * flipSign
    }

    /**
     * Follows the same rules as height, but corners 0 and 1 give the width, and the frame path
     * multiplies by scale rather than scaleX.
     */
    override var width: Float
        get() {
        val v = this.bounds
        if (v != null) {
            return scale * max(0.0f, v[2] - v[0])
        }
        val txf = this.texture
        if (txf != null) {
            val f = txf.frame ?: return 0f
            return abs(f.width * scale / getTextureScale())
        }
        return 0f
    }
        set(value) {
        val scaleForHeight = if (this.fitWidth && value != 0.0f) value / value else 1f
        val height = height / scaleY * scaleForHeight
        // Corner 0 is not written here; a newly created bounds array is zero-filled, so that
        // corner starts at the origin.
        setVertex(1, value, 0f)
        setVertex(2, value, height)
        setVertex(3, 0f, height)
        scaleX = 1f
    }

    /**
     * Returns the texture's flags only while the mode is 1 and a texture is present; otherwise it
     * returns the stored mode.
     */
    fun getFrameMode(): Int {
        var i = this.frameMode
        if (i == 1) {
            val txf = this.texture
            if (txf != null) {
                return txf.texture.flags
            }
        }
        return i
    }

    /**
     * Without a hit rectangle, the local point must lie strictly inside 0..width and 0..height, so
     * points exactly on an edge miss.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (this.hitRect != null) {
            return super.hitTest(x, y)
        }
        val width2 = this.width + 0.0f
        val height2 = this.height + 0.0f
        return x > 0.0f && x < width2 && y > 0.0f && y < height2
    }

    fun getColorMultiplier(): FloatArray {
        return this.colorMultiplier
    }

    /**
     * Throws IllegalStateException when no region is set.
     */
    fun requireTexture(): TextureRegion {
        return checkNotNull(this.texture)
    }

    fun getTextureScale(): Float {
        return requireTexture().texture.downscale
    }

    fun getBounds(): FloatArray? {
        return this.bounds
    }

    /**
     * Returns false when no region is set.
     */
    fun hasLoadedTexture(): Boolean {
        val texture = this.texture
        return texture?.texture?.isUploaded ?: false
    }

    fun setFrameMode(value: Int) {
        this.frameMode = value
    }



    fun setTexture(value: TextureRegion) {
        updateTexture(value)
    }

    /**
     * Only the reference changes; the scale, bounds and flip pivot computed from an earlier
     * texture are kept as they are.
     */
    fun updateTexture(texture: TextureRegion?) {
        if (this.texture == texture) {
            return
        }
        this.texture = texture
    }

    /**
     * Writes one corner. For example, pos 2 gives offset 8, so entries 0 to 3 of colorTransform go
     * to colorMultiplier[8..11] and entries 4 to 7 go to colorOffset[8..11]. colorTransform needs
     * at least eight entries, and pos must be 0 to 3.
     */
    fun setColorTransform(pos: Int, colorTransform: FloatArray) {
        val offset = pos * 4
        val multiplier = this.colorMultiplier
        multiplier[offset + 0] = colorTransform[0]
        multiplier[offset + 1] = colorTransform[1]
        multiplier[offset + 2] = colorTransform[2]
        multiplier[offset + 3] = colorTransform[3]
        val offsets = this.colorOffset
        offsets[offset + 0] = colorTransform[4]
        offsets[offset + 1] = colorTransform[5]
        offsets[offset + 2] = colorTransform[6]
        offsets[offset + 3] = colorTransform[7]
    }

    /**
     * Corner pos (0 to 3) maps to bounds[pos*2] and bounds[pos*2+1]; the array is created
     * zero-filled on first use.
     */
    fun setVertex(pos: Int, x: Float, y: Float) {
        var a = this.bounds
        if (a == null) {
            a = FloatArray(8)
            this.bounds = a
        }
        val offset = pos * 2
        a[offset + 0] = x
        a[offset + 1] = y
    }

    /**
     * Writes super.scale directly, bypassing this class's scale setter, so the texture's scale is
     * not folded in.
     */
    override fun setSize(width: Float, height: Float) {
        setVertex(0, 0f, 0f)
        setVertex(1, width, 0f)
        setVertex(2, width, height)
        setVertex(3, 0f, height)
        super.scale = 1f
    }


    /**
     * Needs a texture whose region has a frame. The pivot moves to the frame width over the
     * downscale so the mirrored image covers the same area; for example, frame width 50 at
     * downscale 0.5 gives pivot 100.
     */
    fun setFlipped(value: Boolean) {
        if (this.flipped == value) {
            return
        }
        val frame = requireTexture().frame
        flipSign = if (value) -1f else 1f
        scaleX = abs(scaleX) * flipSign
        pivotX = if (value) frame!!.width / getTextureScale() else 0f
        this.flipped = value
    }

    /**
     * With no parent transform the sprite's own is used, and with no own transform the parent's is
     * used. Only when both exist is a composite concatenated into a buffer that is created once
     * and then reused.
     */
    override fun updateColorTransform() {
        var ct: FloatArray? = null
        val c = this.parent

        val cct = c?.compositeColorTransform

        if (cct == null) {
            ct = this.colorTransform
            this.compositeColorTransform = null
        } else if (this.colorTransform == null) {
            this.compositeColorTransform = null
            ct = cct
        } else {
            if (this.compositeColorTransform == null) {
                this.compositeColorTransform = ColorTransforms.create()
            }
            ct = ColorTransforms.concat(checkNotNull(this.colorTransform), cct, checkNotNull(this.compositeColorTransform))
        }
        // The flag is cleared even when there is nothing to apply; in that case the corners keep
        // their previous colours.
        this.isColorTransformInvalid = false
        if (ct == null) {
            return
        }
        setColorTransform(0, ct)
        setColorTransform(1, ct)
        setColorTransform(2, ct)
        setColorTransform(3, ct)
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    companion object
}
