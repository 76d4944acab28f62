package landscape3

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * The display objects of a landscape view: [contentDob] is the scaled and panned landscape
 * picture.
 */
class RootTree(private val view: LandscapeView) {
    val contentDob: DisplayObject
        get() = checkNotNull(view.horizonPart.dob)

    /**
     * The container of the landscape picture, holding its parts' display objects
     */
    val container: DisplayContainer
        get() = view.horizonPart.getContainer()

    fun addChild2(part: LandscapePart) {
        view.horizonPart.addChild2(part)
    }

    fun removeChild2(part: LandscapePart) {
        view.horizonPart.removeChild2(part)
    }
}
