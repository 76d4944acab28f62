/*
 * Adds ten winter-mode SnowGroundBook parts named fir0 to fir9, each with its size value from
 * sizes.
 */
package scenery

import landscape.element.SnowGroundBook
import landscape3.LandscapePart

class FirGroup : LandscapePart() {
    init {
        for (i in sizes.indices) {
            // Names start at fir0, unlike MountainLayer, which starts at mountain1.
            val o = SnowGroundBook("fir$i", sizes[i].toFloat())
            o.winterMode = true
            addChild2(o)
        }
    }

    companion object {
        private val sizes = doubleArrayOf(1200.0, 1000.0, 1000.0, 1000.0, 900.0, 700.0, 700.0, 500.0, 600.0, 500.0)
    }
}
