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
        val side = max(image.getWidth(), image.getHeight()).toFloat()
        this.setSize(side, side)

        // put image at the center
        image.setPivotX(floor(image.getWidth() / 2 / image.getScaleX()))
        image.setPivotY(floor(image.getHeight() / 2 / image.getScaleY()))
        image.setX(floor(side / 2).toFloat())
        image.setY(floor(side / 2).toFloat())

        addChild(image)
    }

    fun getImage(): Sprite2 {
        return image
    }

    fun setRotationWithOffset(value: Float) {
        // A value of 0 shows the image turned half a turn.
        image.setRotation((PI + value).toFloat())
    }
}
