/*
 * Wraps one image and reports the image's own size as the container's size. Every size change
 * recentres the image, so a rotation set through setAngle turns it about its middle while its box
 * keeps its top left corner at the container's origin.
 */
package app.ui.skin

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite

/**
 * An arrow image that turns about its centre to point at an angle, in radians; the box it fills
 * stays put.
 */
class ArrowSkin(private val image: DisplayObject) : DisplayContainer(), Sprite {
    init {
        addChild(image)
        centerImage()
    }

    fun getImage(): DisplayObject = image

    fun setAngle(value: Float) {
        image.rotation = value
    }

    override var width: Float
        get() = DisplayUtil.getWidthOf(image)
        set(value) {
            DisplayUtil.setWidthOf(image, value)
            centerImage()
        }

    override var height: Float
        get() = DisplayUtil.getHeightOf(image)
        set(value) {
            DisplayUtil.setHeightOf(image, value)
            centerImage()
        }

    override fun setSize(w: Float, h: Float) {
        DisplayUtil.setSizeOf(image, w, h)
        centerImage()
    }

    /**
     * The pivot and the position both sit at the centre, so the two offsets cancel and the
     * unrotated image covers (0, 0) to (w, h); rotation then turns it in place.
     */
    private fun centerImage() {
        val w = width
        val h = height
        image.pivotX = w / 2
        image.pivotY = h / 2
        image.x = w / 2
        image.y = h / 2
    }
}
