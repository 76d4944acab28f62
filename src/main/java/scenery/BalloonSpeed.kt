package scenery

import app.balloon.BalloonSpawner as BalloonsPart
import landscape3.LandscapeView
import util.RandomUtils as RandomUtil
import random.RandomGenerator as RandomSource

class BalloonSpeed(c: BalloonsPart, private val view: LandscapeView) : BalloonsPart.BalloonHost(c) {
    override fun randomX(): Float {
        val p = RandomSource.shared.nextDouble()
        // 40% of balloons start in 0..350, the rest in 650..1280, leaving the 350..650 band empty;
        // both are multiplied by stageScale.
        val x = if (p < 0.4) {
            RandomUtil.randomFloat(0f, 350f) * view.stageScale
        } else {
            RandomUtil.randomFloat(650f, 1280f) * view.stageScale
        }
        return x
    }
}
