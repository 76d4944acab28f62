package yo.lib.mp.gl.landscape.actor

import landscape3.Landscape
import landscape3.LandscapeView
import landscapecontext.LandscapeContext
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject

/**
 * An actor that moves in a landscape's world: its world position is projected on screen by the
 * view's projector, and it moves with the stage's frame clock.
 */
open class LandscapeActor(val landscapeView: LandscapeView, body: DisplayObject) : PhysicsActor(body) {
    val landscape: Landscape
        get() = landscapeView.landscape

    val context: LandscapeContext
        get() = landscapeView.context

    init {
        if (landscapeView.hasProjector()) {
            projector = landscapeView.projector
        }
        ticker = landscapeView.context.stage.ticker
    }

    override fun doStageAdded() {
        super.doStageAdded()
        ticker = landscapeView.context.stage.ticker
    }

    /**
     * An actor that leaves the stage (its landscape part detached) stops with the frames until it
     * is back.
     */
    override fun doStageRemoved() {
        ticker = null
        super.doStageRemoved()
    }
}
