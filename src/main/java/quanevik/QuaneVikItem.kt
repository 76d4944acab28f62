package quanevik

import landscape3.LandscapePart
import landscapecontext.FrameDelta

/**
 * An item of the landscape's art ([name], placed beside [anchor] at [distance]) standing at image
 * height [y] and lit as the ground at depth [z], at [brightness] of that light.
 */
class QuaneVikItem(distance: Float, name: String, anchor: String) : LandscapePart(name, anchor) {
    var y = 0f
    var z = 0f
    var brightness = 1f

    init {
        pseudoZ = distance
    }

    override fun onAttached() {
        dob?.y = y * stageScale
        updateLight()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) updateLight()
    }

    private fun updateLight() {
        val d = dob ?: return
        val ct = d.requestColorTransform()
        context.computeColorTransform(ct, z, "ground")
        for (i in 0..2) ct[i] *= brightness
        d.applyColorTransform()
    }
}
