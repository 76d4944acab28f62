/*
 * Starts the actor 2 units past route node 34's second coordinate, facing direction 1. Each refill
 * queues the same eleven commands: ten with code 1 and varying arguments, then one with 1011.
 */
package app.cat.motion

import landscape.actor.SpineLandscapeActor

class WaveActor(actor: SpineLandscapeActor): CatWalkBehavior(actor) {
    init {
        setDebug(true)
    }

    override fun refillCommands() {
        addCmd(1, 9)
        addCmd(1, 12)
        addCmd(1, 14)
        addCmd(1, 15)

        addCmd(1, 10)
        addCmd(1, 11)
        addCmd(1, 13)
        addCmd(1, 20)

        addCmd(1, 3)
        addCmd(1, 2)

        addCmd(1011, 0)
    }

    override fun doStart() {
        val point = routeGraph.getNode(34).getPoint()
        actor.worldX = point.toArray()[0]
        actor.worldZ = point.toArray()[1] + 2f
        setFacing(1)
        updateDirection()

        super.doStart()
    }
}
