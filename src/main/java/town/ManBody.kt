package town

import rs.lib.mp.pixi.DisplayContainer

/**
 * The figure of a [Man]: one child a pose ("Front", "Profile", ...), of which only the current one
 * shows.
 */
class ManBody : DisplayContainer() {
    fun setPose(name: String) {
        for (child in children) {
            child.isVisible = child.name == name
        }
    }
}
