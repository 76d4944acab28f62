package element

import landscape2.LandscapeStage
import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.pixi.DisplayObject

/**
 * The snowman (art [name] of the shared sprite tree when the picture has none), standing in winter
 * at ([posX], [posY]) (landscape units), its height scaled by [baseScaleY].
 */
class SnowmanElement(name: String) : LandscapePart(name) {
    var posX: Float
        get() = offsetX
        set(value) {
            offsetX = value
        }
    var posY: Float
        get() = offsetY
        set(value) {
            offsetY = value
        }
    var baseScaleY = 1f

    override fun createDob(): DisplayObject? {
        val tree = LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree
        return tree?.createByKey(checkNotNull(path)) ?: super.createDob()
    }

    override fun onAttachDob() {
        val d = checkNotNull(dob)
        d.scaleY = d.scaleX * baseScaleY
        updateSnowman()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light || delta.season) {
            updateSnowman()
        }
    }

    private fun updateSnowman() {
        val d = dob ?: return
        d.isVisible = context.model.day.getSeasonId() == "winter"
        tintGround(d, scale)
    }
}
