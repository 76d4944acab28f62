/*
 * Keeps one actor alternating between a timed wait and a road crossing. onStart schedules a
 * WalkAction with a randomized timeout. When the wait finishes, the actor is loaded and added to
 * the container, and a RoadCrossingActor runs from a random edge. When that script finishes, the
 * next wait is scheduled. Public start methods load the actor and run one chosen behaviour under
 * the same finish listener, so they also join the cycle. Each scheduling step returns once the
 * script is finished or not running.
 */
package app.cat.motion

import kotlin.random.Random
import landscape.actor.SpineLandscapeActor
import core.Platform
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script
import script.WalkAction
import app.landscape2.HouseLandscape

class VillageActorScheduler(private val spineActor: SpineLandscapeActor) : Actor2dScript(spineActor) {
    private val landscapeView = spineActor.landscapeView

    private val villageLandscape = (landscapeView.landscape as HouseLandscape).life

    private val container = villageLandscape.getContainer()

    /**
     * Created on first use with the platform seed; one generator serves every draw.
     */
    private val lazyRandomizer = lazy { createRandomizer() }

    private val randomizer
        get() = lazyRandomizer.value

    private fun createRandomizer() = Random(Platform.randomSeed())

    /**
     * Attached to the wait only; its finish leads to scheduleRoadCheck.
     */
    private val onFinishAction = object : Script.ActionListener {
        override fun onFinish(script: Script) {
            onRoadDone()
        }
    }
    /**
     * Attached to every behaviour script, so each one's finish schedules the next wait.
     */
    private val onBlockFinishAction = object : Script.ActionListener {
        override fun onFinish(script: Script) {
            onBlockDone()
        }
    }

    private fun onBlockDone() {
        scheduleSound()
    }

    private fun onRoadDone() {
        scheduleRoadCheck()
    }

    private fun scheduleSound() {
        if (isFinished || !isRunning) return
        // nextLong's upper bound is exclusive, so the timeout lies in 25000..34999.
        val action = WalkAction(timeoutMs = randomizer.nextLong(25000, 35000))
        action.setTicker(landscapeView.context.stage.ticker)
        runScript(action, onFinishAction)
    }

    private fun scheduleRoadCheck() {
        if (isFinished || !isRunning) return
        spineActor.load { actor, error ->
            enterRandom(actor, error)
        }
    }

    private fun enterRandom(actor: SpineLandscapeActor, error: Boolean) {
        // The field spineActor is added on each entry; the callback's actor and error arguments
        // are not used.
        container.addChild(spineActor)
        // Only 0 or 1 is picked, the two types RoadCrossingActor places at a screen edge.
        val actionIndex = randomizer.nextInt(2)
        runScript(RoadCrossingActor(spineActor, actionIndex), onBlockFinishAction)
    }

    fun startRandomAction() {
        val actionIndex = randomizer.nextInt(2)
        startAction(actionIndex)
    }

    /**
     * actionIndex goes straight to RoadCrossingActor, where only 0 and 1 have a placement.
     */
    fun startAction(actionIndex: Int) {
        spineActor.load { actor, error ->
            enterWithStep(actionIndex, actor, error)
        }
    }

    private fun enterWithStep(actionIndex: Int, actor: SpineLandscapeActor, error: Boolean) {
        container.addChild(spineActor)
        runScript(RoadCrossingActor(spineActor, actionIndex), onBlockFinishAction)
    }

    fun startWalk() {
        spineActor.load { actor, error ->
            enterWalking(actor, error)
        }
    }

    private fun enterWalking(actor: SpineLandscapeActor, error: Boolean) {
        container.addChild(spineActor)
        runScript(PoseActor(spineActor), onBlockFinishAction)
    }


    fun startIdle() {
        spineActor.load { actor, error ->
            enterIdle(actor, error)
        }
    }

    private fun enterIdle(actor: SpineLandscapeActor, error: Boolean) {
        container.addChild(spineActor)
        runScript(WaveActor(spineActor), onBlockFinishAction)
    }

    override fun onStart() {
        scheduleSound()
        super.onStart()
    }
}
