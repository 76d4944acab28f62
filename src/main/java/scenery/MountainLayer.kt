/*
 * Adds four winter-mode SnowGroundBook parts, mountain1 to mountain4, with size values from 2500
 * to 12000.
 */
package scenery

import landscape.element.SnowGroundBook
import landscape3.LandscapePart

class MountainLayer : LandscapePart() {

    init {
        for (i in sizes.indices) {
            // Index i gets the name i + 1, so sizes[0] belongs to mountain1.
            val o = SnowGroundBook("mountain" + (i + 1), sizes[i].toFloat())
            o.winterMode = true
            addChild2(o)
        }
    }

    companion object {
        private val sizes = doubleArrayOf(2500.0, 4000.0, 6000.0, 12000.0)
    }
}
