/*
 * Places the actor at route node 5 facing direction 1, then queues a fixed command sequence once
 * before the base start. refillCommands adds nothing, so this class queues no commands after
 * start.
 */
package app.cat.motion

import landscape.actor.SpineLandscapeActor

class PoseActor(actor: SpineLandscapeActor): CatWalkBehavior(actor) {
    init {
        setDebug(true)
    }

    override fun refillCommands() {
    }

    override fun doStart() {
        setFacing(1)
        updateDirection()

        val point = routeGraph.getNode(5).getPoint()
        actor.worldX = point.toArray()[0]
        actor.worldZ = point.toArray()[1]
        
        addCmd(14, 8)
        addCmd(12, -30)
        addCmd(11, 8)
        addCmd(1012, 0)
        addCmd(1012, 1)
        addCmd(1012, 2)

        addCmd(14, 0)

        super.doStart()
    }
}
