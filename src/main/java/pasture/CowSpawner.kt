/*
 * Runs an endless cycle for one Spine actor on the village container: a WalkAction wait of 25 to
 * 35 seconds, then a CowActor with a random start type, and when that cow's script finishes,
 * another wait. The two listeners chain the steps through runScript, and onStart opens the cycle
 * with a wait.
 */
package pasture

import landscape.actor.SpineLandscapeActor
import core.Platform
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayContainer
import script.Script
import script.WalkAction
import app.landscape2.HouseLandscape
import kotlin.random.Random

class CowSpawner(private val spineActor: SpineLandscapeActor) : Actor2dScript(spineActor) {
    private val landscape = spineActor.landscapeView
    private val villageLandscape = (landscape.landscape as HouseLandscape).life
    private val container: DisplayContainer = villageLandscape.getContainer()
    /**
     * Seeded from the clock on first use.
     */
    private val randomLazy: Lazy<Random> = lazy { Random(Platform.now()) }

    private val wanderListener: Script.ActionListener = object : Script.ActionListener {
        override fun onFinish(s: Script) {
            wander()
        }
    }

    private val spawnListener: Script.ActionListener = object : Script.ActionListener {
        override fun onFinish(s: Script) {
            spawnCow()
        }
    }

    private fun getRandom(): Random {
        return this@CowSpawner.randomLazy.value
    }

    fun getTimeline(): Script? {
        return child
    }

    fun scheduleWander() {
        // Start types 0, 1 and 2 are equally likely, matching the three cases CowActor accepts.
        val cowType = getRandom().nextInt(3)
        startWalk(cowType)
    }

    /**
     * The cow is built only once the Spine data has loaded; it is then added to the container and
     * run with spawnListener, so the next wait starts when it finishes.
     */
    fun startWalk(cowType: Int) {
        spineActor.load { _, _ ->
            container.addChild(spineActor)
            val cow = CowActor(spineActor, cowType)
            runScript(cow, spawnListener)
        }
    }

    private fun spawnCow() {
        // nextLong's upper bound is exclusive, so the wait is 25,000 to 34,999, timed by the stage
        // ticker.
        val walkAction = WalkAction(getRandom().nextLong(25000L, 35000L))
        walkAction.setTicker(landscape.context.stage.ticker)
        runScript(walkAction, wanderListener)
    }

    private fun wander() {
        scheduleWander()
    }

    /** Sends a cow in now with start type [cowType], in place of what runs now. */
    fun requestScript(cowType: Int) {
        startWalk(cowType)
    }

    override fun onStart() {
        spawnCow()
        super.onStart()
    }
}
