package scenery

import landscape3.LandscapePart
import landscapecontext.FrameDelta

/**
 * The fog of the picture ("fog_mc"): shown while the visibility is under 1 km, the thicker the
 * shorter it is.
 */
class FogElement : LandscapePart("fog_mc") {
    override fun onAttachDob() {
        updateFog()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.weather) {
            updateFog()
        }
    }

    private fun updateFog() {
        val d = dob ?: return
        d.alpha = (1f - context.fog.distance / FOG_VISIBILITY).coerceAtLeast(0f)
        d.isVisible = d.alpha > 0f
    }

    companion object {
        private const val FOG_VISIBILITY = 1000f
    }
}
