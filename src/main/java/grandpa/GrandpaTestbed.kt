/*
 * Debug scene that places grandpa at route node 2 and queues a short, fixed list of commands.
 * refillCommands adds nothing, so once that list is used up no more commands are queued. The
 * superclass always gets 1 as its index, whatever the constructor's i.
 */
package grandpa

import core.DebugFlags
import core.Log
import landscape.actor.SpineLandscapeActor
import yo.mood.MoodIndicatorController

class GrandpaTestbed private constructor(controller: VillageHorseBehavior, actor: SpineLandscapeActor, mood: MoodIndicatorController, i: Int) :
    GrandpaScene("grandpa_testbed", controller, actor, 1) {

    private var initialState = 1

    init {
        setDirectionMode(1)
        setDebug(true)
    }

    override fun refillCommands() {
        // do nothing
    }

    /**
     * Always returns 2; nothing here is random.
     */
    override fun randomStateIndex(): Int {
        return 2
    }

    override fun updateVisibility() {
        addCmd(1001)
        addCmd(1002)
        var p = routeGraph.getNode(2).point()
        actor.worldX = p.getValues()[0]
        actor.worldZ = p.getValues()[1]
        addCmd(1, 9)
        addCmd(1, 7)
        super.updateVisibility()
    }


    companion object {}

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(state) + ", " + subState + ")")
        }
        super.setState2(state, subState)
    }
}
