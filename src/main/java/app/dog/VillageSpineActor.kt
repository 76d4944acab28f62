/*
 * Drives a spine actor in a loop that alternates a timed wait with an entrance-walk script. A
 * WalkAction lasting 25 to 35 seconds, ticked by the stage ticker, runs as the child script. When
 * it finishes, onClockDone loads the spine actor and runs an EntranceWalkActor with a random index
 * from 0 to 4. When that finishes, onSpineDone starts the next wait. playRandomIdle and
 * playAnimation start an entrance walk directly, and when it finishes the loop resumes with a
 * wait.
 */
package app.dog

import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import core.Platform
import landscape.actor.SpineLandscapeActor
import landscape3.LandscapeView
import random.RandomFactory
import random.RandomGenerator
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayContainer
import script.Script
import script.WalkAction

class VillageSpineActor(private val spineActor: SpineLandscapeActor) : Actor2dScript(spineActor) {
    private val landscapeView: LandscapeView = spineActor.landscapeView
    private val villageLandscape: VillageLifePart = (landscapeView.landscape as HouseLandscape).life
    private val stage: DisplayContainer = villageLandscape.getContainer()
    /**
     * Seeded with the current time when first used.
     */
    private val random: RandomGenerator by lazy { RandomFactory.create(Platform.currentTimeMillis()) }
    val clock: Script?
        get() = child

    private val onClockDone = object : Script.ActionListener {
        override fun onFinish(script: Script) {
            this@VillageSpineActor.scheduleAnimation()
        }
    }

    private val onSpineDone = object : Script.ActionListener {
        override fun onFinish(script: Script) {
            this@VillageSpineActor.playRandomAnimation()
        }
    }

    override fun onStart() {
        playRandomAnimation()
        super.onStart()
    }

    private fun playRandomAnimation() {
        if (isFinished || !isRunning) return
        val action = WalkAction(random.nextLong(25000L, 35000L))
        action.setTicker(landscapeView.context.stage.ticker)
        runScript(action, onClockDone)
    }

    private fun scheduleAnimation() {
        // Returning here ends the loop, because no further script is started. This happens when
        // the actor has stopped or the village part is disabled.
        if(isFinished || !isRunning || !villageLandscape.isEnabled()) return

        spineActor.load { _, _ ->
            val index = this@VillageSpineActor.random.nextInt(5)
            runScript(EntranceWalkActor(spineActor, index), onSpineDone)
        }
    }

    fun playRandomIdle() {
        val index = random.nextInt(5)
        playAnimation(index)
    }

    fun playAnimation(index: Int) {
        spineActor.load { _, _ ->
            runScript(EntranceWalkActor(spineActor, index), onSpineDone)
        }
    }
}
