/*
 * Wraps a sprite in a square control centered on the image, so that rotation turns the image in
 * place.
 */
package app.ui.skin

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.pixi.Sprite2
import app.ui.button.BaseController

class RotatingImage : BaseController {
    private val image: Sprite2

    constructor(image: Sprite2) {
        this.image = image

        // square bounds that fit the image
        val side = max(image.width, image.height).toFloat()
        this.setSize(side, side)

        // put image at the center
        image.pivotX = floor(image.width / 2 / image.scaleX)
        // The pivot is divided by scale because it is given in the sprite's unscaled coordinates.
        image.pivotY = floor(image.height / 2 / image.scaleY)
        image.x = floor(side / 2).toFloat()
        image.y = floor(side / 2).toFloat()

        addChild(image)
    }

    fun getImage(): Sprite2 {
        return image
    }

    fun setRotationWithOffset(value: Float) {
        // Adds half a turn (PI radians) to the given angle.
        image.rotation = (PI + value).toFloat()
    }
}
