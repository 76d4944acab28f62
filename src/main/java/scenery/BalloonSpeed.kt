/*
 * Picks a balloon's start X from one of two stage bands, scaled by stageScale.
 */
package scenery

import app.balloon.BalloonSpawner
import landscape3.LandscapeView
import util.RandomUtils
import random.RandomGenerator

class BalloonSpeed(c: BalloonSpawner, private val view: LandscapeView) : BalloonSpawner.BalloonHost(c) {
    override fun randomX(): Float {
        val roll = RandomGenerator.shared.nextDouble()
        // A roll below 0.4, so 40% of draws, picks 0..350; the rest pick 650..1280, before
        // scaling.
        val x = if (roll < 0.4) {
            RandomUtils.randomFloat(0f, 350f) * view.stageScale
        } else {
            RandomUtils.randomFloat(650f, 1280f) * view.stageScale
        }
        return x
    }
}
