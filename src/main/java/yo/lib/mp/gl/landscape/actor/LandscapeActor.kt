package yo.lib.mp.gl.landscape.actor

import landscape3.Landscape
import landscape3.LandscapeView
import landscapecontext.FrameDelta
import landscapecontext.LandscapeContext
import rs.lib.mp.event.DeltaEvent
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

    /**
     * Set by an actor that takes the air's light at its depth while it is on the stage, as the
     * ocean's animals do.
     */
    protected var takesLight = false

    init {
        if (landscapeView.hasProjector()) {
            projector = landscapeView.projector
        }
        ticker = landscapeView.context.stage.ticker
    }

    override fun doStageAdded() {
        super.doStageAdded()
        ticker = landscapeView.context.stage.ticker
        if (takesLight) {
            updateLight()
            context.onChange.add(this::onContextChange)
        }
    }

    /**
     * An actor that leaves the stage (its landscape part detached) stops with the frames until it
     * is back.
     */
    override fun doStageRemoved() {
        ticker = null
        if (takesLight) context.onChange.remove(this::onContextChange)
        super.doStageRemoved()
    }

    private fun onContextChange(event: DeltaEvent?) {
        val delta = checkNotNull(event).delta as FrameDelta
        if (delta.all || delta.light) updateLight()
    }

    private fun updateLight() {
        context.computeColorTransform(content.requestColorTransform(), worldZ)
        content.applyColorTransform()
    }
}
