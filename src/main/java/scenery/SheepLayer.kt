/*
 * Lets a flock of sheep graze inside a pasture outline, and does nothing in winter. onAttachDob
 * hands actorProjector to the flock and to each sheep, and only onStart assigns it, so onStart
 * must run first. The flock then picks one of two outlines and fills itself through SheepFactory.
 * flockCreated tells onDetach whether there is a flock to dispose.
 */
package scenery

import shape.AreaOutline
import landscape3.LandscapePart
import p6.Projector
import util.RandomUtils
import random.RandomGenerator
import rs.lib.mp.pixi.Sprite2
import yo.lib.gl.effect.sheep.Sheep
import yo.lib.gl.effect.sheep.SheepArea
import yo.lib.gl.effect.sheep.SheepFlock

class SheepLayer : LandscapePart("sheep"){

    private lateinit var flock: SheepFlock
    private lateinit var actorProjector: Projector
    /**
     * Stays false in winter, when flock is never assigned and reading it would throw.
     */
    private var flockCreated = false

    override fun onDetach() {
        if (flockCreated) {
            flock.dispose()
        }
    }

    override fun onStart() {
        val stageScale = stageScale
        val projector = Projector()
        actorProjector = projector
        val radius = 400 * stageScale
        projector.setup(428f * stageScale, 600 * stageScale, 470f * stageScale, radius)
        // The focal length equals the radius: at stageScale 2 both are 800.
        actorProjector.setFocalLength(radius)
        actorProjector.setFlipX(false)
    }

    private inner class SheepFactory : SheepFlock.ActorFactory {
        /**
         * findDob runs on every create call, so the SheepShape sprite must still be present
         * whenever the flock adds a sheep.
         */
        override fun create(): Sheep {
            // Each sheep draws the SheepShape sprite's texture in a sprite of its own.
            val sprite = Sprite2((findDob("SheepShape") as Sprite2).texture)
            sprite.filterMode = 2
            val sheep = Sheep(flock, landscapeView, sprite)
            sheep.scale = 1f
            sheep.projector = actorProjector
            return sheep
        }
    }

    override fun onAttachDob() {
        if (context.seasonModel.seasonId == "winter") return
        flockCreated = true
        // Outline B, with 6 values, is chosen on 20% of attaches; outline A has 10 values.
        val outline = if (RandomGenerator.shared.nextDouble() < 0.2) PASTURE_OUTLINE_B else PASTURE_OUTLINE_A
        val polygon = AreaOutline(outline)
        val area = SheepArea()
        area.outline = polygon
        flock = SheepFlock(landscape, getContainer(), area)
        flock.actorFactory = SheepFactory()
        flock.projector = actorProjector
        flock.vectorScale = stageScale
        // The count is drawn fresh on each attach, from 15 to 25.
        val sheepCount = RandomUtils.randomInt(15, 25)
        flock.populate(sheepCount)
    }

    companion object {
        private val PASTURE_OUTLINE_A = doubleArrayOf(
            779.2,
            470.20000000000005,
            730.5,
            494.65,
            598.7,
            475.20000000000005,
            712.7,
            444.70000000000005,
            769.7,
            435.20000000000005
        )

        private val PASTURE_OUTLINE_B = doubleArrayOf(
            792.0,
            419.5,
            596.9,
            468.25,
            473.75,
            432.0
        )
    }

}
