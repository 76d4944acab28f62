package landscape.element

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
}
