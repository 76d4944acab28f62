package landscape3

import rs.lib.mp.pixi.DisplayObject

/**
 * The display objects of a landscape view: [contentDob] is the scaled and panned landscape
 * picture.
 */
class RootTree(private val view: LandscapeView) {
    val contentDob: DisplayObject
        get() = checkNotNull(view.horizonPart.dob)
}
