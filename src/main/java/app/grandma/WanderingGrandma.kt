/*
 * Runs a mood in which the grandma walks between random route points until more than 60 of elapsed
 * time has passed, then queues the exit commands.
 */
package app.grandma

import landscape.actor.SpineLandscapeActor
import core.DebugFlags
import core.Log

class WanderingGrandma(
    l: GrandmaController,
    actor: SpineLandscapeActor,
    speed: Int = 0
) : GrandmaActor("grandma_wander", l, actor, speed) {
    private val wanderPoints = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    override fun refillCommands() {
        if (getElapsedTime() > 60f) {
            addCmd(14, 2)
            pushCmd(18, 0)
            pushCmd(500, 0)
            pushCmd(5, 0)
            return
        }
        // Points are drawn independently each time, so the same point can repeat.
        val point = wanderPoints.random()
        addCmd(14, point)
    }

    override fun updateVisibility() {
        if (!hasFlag(1)) {
            pushCmd(18, 0)
            addCmd(501, 1)
        }
        addCmd(14, 8)
        super.updateVisibility()
    }

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) Log.i("===" + actor.getName() + ".setState(" + this.modeName(state) + ", " + subState + ")")
        // States below 2000 go to the base class; higher ones are only recorded.
        if (state < 2000) {
            super.setState2(state, subState);
            return
        }
        mode = state
        this.subState = subState
    }

    companion object
}
