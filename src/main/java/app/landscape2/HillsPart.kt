/*
 * Builds the hills part with one child per threshold value, passing each value as its scale. The
 * first two values become dedicated hill scenes, and every later one becomes a winter-mode snow
 * ground.
 */
package app.landscape2

import landscape.element.SnowGroundBook
import landscape3.LandscapePart

class HillsPart: LandscapePart("hills") {

    init {
        val hills = Thresholds.getThresholds()
        for (i in hills.indices) {
            val scale = hills[i]
            // Names are 1-based, so index 2 gives hill3.
            val name = "hill" + (i + 1)
            if (name == "hill1") {
                addChild2(HillSceneOne(scale))
            } else if (name == "hill2") {
                addChild2(HillSceneTwo(scale))
            } else {
                val hill = SnowGroundBook(name, scale)
                hill.scale = scale
                hill.winterMode = true
                addChild2(hill)
            }
        }
    }
}
