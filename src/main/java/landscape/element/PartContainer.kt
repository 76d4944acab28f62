package landscape.element

import landscape3.LandscapePart

/**
 * The landscape's season art as a folder of parts ([add]): the parts take their dobs from the
 * loaded season's sprite tree.
 */
class PartContainer : SpriteTreeSeasonBook("season") {
    fun add(part: LandscapePart) {
        addChild2(part)
    }
}
