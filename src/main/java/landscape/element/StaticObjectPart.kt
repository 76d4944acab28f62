package landscape.element

import landscape3.LandscapePart
import landscapecontext.FrameDelta

/**
 * An object of the picture put at [y] (landscape units) and depth [z], tinted like the ground at
 * that depth. Like the village's snowman, it is shown in the "winter" season only.
 */
class StaticObjectPart(name: String) : LandscapePart(name) {
    var y = 0f
    var z: Float
        get() = pseudoZ
        set(value) {
            pseudoZ = value
        }

    override fun onAttachDob() {
        checkNotNull(dob).y = y * stageScale
        dob?.isVisible = context.seasonModel.seasonId == "winter"
        tintGround(dob, z)
    }

    override fun onUpdate(delta: FrameDelta) {
        dob?.isVisible = context.seasonModel.seasonId == "winter"
        if (delta.all || delta.light) {
            tintGround(dob, z)
        }
    }
}
