package scenery

import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.pixi.DisplayContainer

/**
 * The village on the far hill: tinted like the ground at its depth, its lit windows (the child
 * "windows") shown at night.
 */
class VillagePart(name: String) : LandscapePart(name) {
    override fun onAttached() {
        update()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            update()
        }
    }

    private fun update() {
        val village = dob as? DisplayContainer ?: return
        tintGround(village, scale)
        village.getChildByNameOrNull("windows")?.isVisible = context.momentModel.isNight()
    }
}
