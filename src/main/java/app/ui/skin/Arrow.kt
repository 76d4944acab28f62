package app.ui.skin

import landscape2.LandscapeStage
import rs.lib.mp.pixi.DisplayContainer
import kotlin.math.PI

/**
 * The UI atlas's arrow, turned to point one of four ways: 0 right, 1 down, 2 left, 3 up.
 */
class Arrow : DisplayContainer() {
    private val image = LandscapeStage.getInstance().uiAtlas.createSprite("arrow")

    init {
        addChild(image)
    }

    fun setDirection(value: Int) {
        image.rotation = (value * PI / 2).toFloat()
    }
}
