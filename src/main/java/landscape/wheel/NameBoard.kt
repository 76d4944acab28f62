package landscape.wheel

import landscape3.LandscapePart
import landscapecontext.FrameDelta

/**
 * The station's name board, the art at [path], in the landscape's light at depth [pseudoZ].
 */
class NameBoard(path: String, pseudoZ: Float) : LandscapePart(path) {
    init {
        this.pseudoZ = pseudoZ
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            applyColorTransform2(dob ?: return, pseudoZ, "ground")
        }
    }
}
