/*
 * Stacks two sprites, each centred on its pivot: a back disc from the moon_back texture, with a
 * crown texture added above it. SunBox later resizes, tints and fades both of them.
 */
package sky

import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite2

class SunSprite(atlas: Atlas) : DisplayContainer() {
    public val back: Sprite2
    val crown: Sprite2

    init {
        name = "Sun"
        back = Sprite2(atlas.findTexture("moon_back"))
        back.pivotX = back.width / 2f
        back.pivotY = back.height / 2f
        back.scaleX = 1f
        back.scaleY = 1f
        addChild(back)

        crown = Sprite2(atlas.findTexture("crown"))
        crown.pivotX = crown.width / 2f
        crown.pivotY = crown.height / 2f
        crown.scaleX = 1f
        crown.scaleX = 1f
        addChild(crown)
    }
}
