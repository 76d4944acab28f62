package zones

import landscape3.LandscapePart
import math.Range

/**
 * A band of the landscape: the image heights [yRange] over which the ground runs through the
 * depths [zRange].
 */
class DepthZone : LandscapePart() {
    var yRange: Range? = null
    var zRange: Range? = null
}
