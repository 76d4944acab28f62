package sky

import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite2

class SunSprite(atlas: Atlas) : DisplayContainer() {
    public val back: Sprite2
    val crown: Sprite2

    init {
        name = "Sun"
        // The sun reuses the moon's back disc region.
        back = Sprite2(atlas.findRegion("moon_back"))
        back.pivotX = back.getWidth() / 2f
        back.pivotY = back.getHeight() / 2f
        back.scaleX = 1f
        back.scaleY = 1f
        addChild(back)

        crown = Sprite2(atlas.findRegion("crown"))
        crown.pivotX = crown.getWidth() / 2f
        crown.pivotY = crown.getHeight() / 2f
        crown.scaleX = 1f
        // scaleY is never set here, so the crown keeps its default vertical scale.
        crown.scaleX = 1f
        addChild(crown)
    }
}
