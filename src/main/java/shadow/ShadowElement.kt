package shadow

import landscape3.LandscapePart
import landscapecontext.FrameDelta

/**
 * The shadows of the picture ("shadow_mc"), cast by day only.
 */
class ShadowElement : LandscapePart("shadow_mc") {
    override fun onAttachDob() {
        updateVisibility()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        dob?.isVisible = !context.momentModel.isNight()
    }
}
