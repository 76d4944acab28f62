/*
 * Debug scene that sends grandpa on a fixed loop. Each time the queue runs low, refillCommands
 * adds the same ten code-1 commands, with arguments 9, 12, 14, 15, 10, 11, 13, 20, 3 and 2.
 * updateVisibility queues the setup commands and places the actor at route node 2 before the
 * superclass runs. Logging in setState2 fires only when the debug flags are on.
 */
package grandpa

import core.DebugFlags
import core.Log
import landscape.actor.SpineLandscapeActor

class GrandpaWalkAroundHouse(controller: VillageHorseBehavior, actor: SpineLandscapeActor) : GrandpaScene("grandpa_walk_around_house", controller, actor, 0) {

    init {
        directionMode = 1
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
    }

    override fun updateVisibility() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(502, 0)
        var p = routeGraph.getNode(2).point
        actor.worldX = p.getValues()[0]
        actor.worldZ = p.getValues()[1]
        super.updateVisibility()
    }

    override fun onSetup() {
        super.onSetup()
        // Plays the umbrella animation once, after the superclass has set up the scene.
        playUmbrellaAnim()
    }

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(state) + ", " + subState + ")")
        }
        super.setState2(state, subState)
    }

    companion object

}
