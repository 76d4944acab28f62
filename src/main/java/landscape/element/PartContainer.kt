package landscape.element

import landscape3.LandscapePart
import rs.lib.mp.pixi.DisplayContainer

/**
 * The landscape's season art as a folder of parts ([add]): the parts take their dobs from the
 * loaded season's sprite tree.
 */
class PartContainer : SpriteTreeSeasonBook("season") {
    init {
        // The parts attach only in the loaded tree, when the book sets it as its container; until
        // then the book holds an empty one, as between two trees.
        ownsContainer = false
        setContainer(DisplayContainer())
    }

    fun add(part: LandscapePart) {
        addChild2(part)
    }

    /** Names the book's own dob, the folder its tree hangs in, as [ContainerPart.setFolder] does. */
    fun setFolder(name: String) {
        path = name
    }
}
