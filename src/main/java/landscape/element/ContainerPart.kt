package landscape.element

import landscape3.Landscape
import landscape3.LandscapePart

/**
 * A part that holds other parts ([add]), inside the folder of the landscape's art named by
 * [setFolder] (a new container when the art has none).
 */
class ContainerPart : LandscapePart() {
    fun setFolder(name: String) {
        path = name
    }

    fun add(part: LandscapePart) {
        addChild2(part)
    }

    /**
     * Binds the part to [landscape] before it joins the landscape's tree at [depth] (1: a child
     * of the view), so the parts added to it take that landscape.
     */
    fun attach(landscape: Landscape, depth: Int) {
        this.landscape = landscape
    }
}
