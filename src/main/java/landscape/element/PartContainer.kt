package landscape.element

import landscape3.LandscapePart

/**
 * A part that only groups the parts added to it; they live in its parent's container.
 */
class PartContainer : LandscapePart() {
    fun addChild(part: LandscapePart) {
        addChild2(part)
    }
}
