package buildings

import landscape3.LandscapePart
import landscapecontext.FrameDelta
import rs.lib.mp.pixi.DisplayContainer

/**
 * A house on a hill whose [windows] (names of dobs inside the house) are lit at night.
 */
class HousePart(name: String, scale: Float) : LandscapePart(name) {
    val windows = ArrayList<String>()

    init {
        pseudoZ = scale
    }

    override fun onAttached() {
        updateWindows()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.light) {
            updateWindows()
        }
    }

    private fun updateWindows() {
        val house = dob as? DisplayContainer ?: return
        val lit = context.momentModel.isNight()
        for (name in windows) {
            house.getChildByNameOrNull(name)?.isVisible = lit
        }
    }
}
