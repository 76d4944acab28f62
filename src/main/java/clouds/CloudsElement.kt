package clouds

import landscape3.LandscapePart
import math.Range
import util.RandomUtils

/**
 * The low cloud of the picture ("clouds_mc"), put each time it is shown at an x (landscape units)
 * between a left end picked in [minPos] and a right end picked in [maxPos].
 */
class CloudsElement : LandscapePart("clouds_mc") {
    var minPos = Range(0f, 0f)
    var maxPos = Range(0f, 0f)
    private var posX = 0f

    override fun onAttachDob() {
        posX = RandomUtils.randomFloat(RandomUtils.randomFloat(minPos), RandomUtils.randomFloat(maxPos)) * stageScale
        updateDobTransform()
    }

    override fun updateDobTransform() {
        super.updateDobTransform()
        dob?.let { it.x += posX }
    }
}
