/*
 * Tints the ambient_mc layer by the fog colour. When its display object attaches, and on each full
 * or light update, it takes the object's colour transform, fills it from a fresh one, applies the
 * fog colour as light, and applies it back.
 */
package scenery

import color.ColorTransforms
import landscape3.LandscapePart
import landscapecontext.FrameDelta

/**
 * The ambient layer of the picture ("ambient_mc"), coloured by the sky's light.
 */
class AmbientElement : LandscapePart("ambient_mc") {
    override fun onAttachDob() {
        updateColor()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            updateColor()
        }
    }

    private fun updateColor() {
        val d = dob ?: return
        val ct = d.requestColorTransform()
        ColorTransforms.copy(ColorTransforms.create(), ct)
        ColorTransforms.applyColorLight(ct, context.fog.color)
        d.applyColorTransform()
    }
}
