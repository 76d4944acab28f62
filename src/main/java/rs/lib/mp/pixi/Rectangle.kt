/*
 * Draws an untextured, axis-aligned box that starts white and 1 by 1, with a separately settable
 * color on each of its four corners. Width and height are read back from the bounding box of the
 * four vertex positions. The corner setters write four floats per corner into the vertex colors
 * and zero that corner's color offsets. updateColorTransform combines this node's transform with
 * the parent's composite and writes the result to all four corners, replacing colors set earlier.
 */
package rs.lib.mp.pixi

import color.ColorTransforms

open class Rectangle : Sprite2(null) {
    init {
        color = 0xffffff
        setSize(1f, 1f)
    }

    override var height: Float
        get() {
            // Even indices of the position array hold x and odd indices hold y. Height is the y
            // span, so corners at y 2, 2, 12 and 12 give 10. A null position array throws.
            with(checkNotNull(vertexPositions())) {
                return MathHelper.maxOfFour(this[1], this[3], this[5], this[7]) -
                        MathHelper.minOfFour(this[1], this[3], this[5], this[7])
            }
        }
        set(value) { setSize(width, value) }

    override var width: Float
        get() {
            with(checkNotNull(vertexPositions())) {
                return MathHelper.maxOfFour(this[0], this[2], this[4], this[6]) -
                        MathHelper.minOfFour(this[0], this[2], this[4], this[6])
            }
        }
        set(value) { setSize(value, height) }

    /**
     * Takes the composite transform's multiplier plus offset color as the corner color and alpha
     * from its multiplier; the corner offsets are cleared.
     */
    fun setCornerTransform(i: Int, ct: FloatArray) {
        // Corner i occupies floats 4i to 4i+3 in both arrays, so i must be 0 to 3.
        val i4 = i * 4
        vertexColorOffsets()[i4 + 0] = 0.0f
        vertexColorOffsets()[i4 + 1] = 0.0f
        vertexColorOffsets()[i4 + 2] = 0.0f
        vertexColorOffsets()[i4 + 3] = 0.0f

        // A multiplier of 0.5 with an offset of 0.25 gives a corner channel of 0.75. The offset's
        // alpha is not added.
        vertexColors()[i4 + 0] = ct[0] + ct[4]
        vertexColors()[i4 + 1] = ct[1] + ct[5]
        vertexColors()[i4 + 2] = ct[2] + ct[6]
        vertexColors()[i4 + 3] = ct[3]
    }

    open fun setCornerColor(i: Int, color: Int) {
        setCornerColorAlpha(i, color, 1f)
    }

    override fun updateColorTransform() {
        val pct =  parent?.compositeColorTransform
        val compositeColorTransform: FloatArray?

        if (pct == null) {
            compositeColorTransform = colorTransform
            this.compositeColorTransform = null
        } else if (colorTransform == null) {
            compositeColorTransform = pct
            this.compositeColorTransform = null
        } else {
            // The combined array is created once and reused by concat on later updates.
            if (this.compositeColorTransform == null) {
                this.compositeColorTransform = ColorTransforms.create()
            }

            compositeColorTransform = ColorTransforms.concat(
                checkNotNull(colorTransform),
                pct,
                checkNotNull(this.compositeColorTransform)
            )
        }

        isColorTransformInvalid = false

        // When neither transform exists, the corners keep whatever colors were last set.
        if (compositeColorTransform == null) return

        setCornerTransform(0, compositeColorTransform)
        setCornerTransform(1, compositeColorTransform)
        setCornerTransform(2, compositeColorTransform)
        setCornerTransform(3, compositeColorTransform)
    }

    /**
     * Set color of corner.
     */
    fun setCornerColorAlpha(i: Int, color: Int, alpha: Float) {
        val i4 = i * 4
        vertexColorOffsets()[i4 + 0] = 0.0f
        vertexColorOffsets()[i4 + 1] = 0.0f
        vertexColorOffsets()[i4 + 2] = 0.0f
        vertexColorOffsets()[i4 + 3] = 0.0f
        // RGB comes from 0xRRGGBB, so 0x317eba gives red 0x31 / 255 ≈ 0.192. The alpha argument is
        // stored as given.
        vertexColors()[i4 + 0] = (((color shr 16) and 0xff) / 255.0f)
        vertexColors()[i4 + 1] = (((color shr 8) and 0xff) / 255.0f)
        vertexColors()[i4 + 2] = ((color and 0xff) / 255.0f)
        vertexColors()[i4 + 3] = alpha
    }

    fun setCornerColorArgb(i: Int, color: Int) {
        // With the own transform cleared, a later updateColorTransform overwrites this corner only
        // if the parent supplies a transform.
        colorTransform = null
        val i4 = i * 4
        vertexColorOffsets()[i4+0] = 0.0f
        vertexColorOffsets()[i4+1] = 0.0f
        vertexColorOffsets()[i4+2] = 0.0f
        vertexColorOffsets()[i4+3] = 0.0f
        vertexColors()[i4+0] = (((color shr 16) and 0xff) / 255.0f)
        vertexColors()[i4+1] = (((color shr 8) and 0xff) / 255.0f)
        vertexColors()[i4+2] = ((color and 0xff) / 255.0f)
        // Alpha comes from the top byte, so 0x80 gives ≈ 0.502.
        vertexColors()[i4+3] = (((color shr 24) and 0xff) / 255.0f)
    }
}
