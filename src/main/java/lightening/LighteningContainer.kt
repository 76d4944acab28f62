/*
 * Wraps one lightning sprite in a container, so it is scaled and positioned as a unit.
 */
package lightening

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sprite2

class LighteningContainer(val body: Sprite2) : DisplayContainer() {
    init {
        addChild(body)
    }
}
