package sprites

import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.TextureRegion

/**
 * A country flag drawn from its whole texture, sized in whole pixels; [scaleFactor] is the stage
 * scale it was built for.
 */
class FlagSprite(texture: MpTexture) : Sprite2(TextureRegion(texture)) {
    var scaleFactor = 1f
        private set

    fun setSize(width: Int, height: Int) {
        setSize(width.toFloat(), height.toFloat())
    }

    fun setScaleFactor(value: Float) {
        scaleFactor = value
    }
}
