/*
 * A script on a spine actor that spawns tractors again and again. onStart begins a random wait.
 * When the wait ends, chooseAction either waits again, if the horse actor's controller reports
 * isWithinDistance, or loads the actor and runs a TractorActor with a random start mode. When the
 * tractor script finishes, a new wait begins, so waits and tractors alternate for as long as the
 * script runs. The random source and village part are created lazily on first use.
 */
package village.cart

import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import app.pasture.GrandpaSpineActor
import kotlin.random.Random
import kotlin.random.nextInt
import landscape.actor.SpineLandscapeActor
import landscape3.LandscapeView
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script
import script.WalkAction
import core.Platform

class VillageSpawner(private val spineActor: SpineLandscapeActor) : Actor2dScript(spineActor) {
    /**
     * Seeded with Platform.now(), so each spawner gets a different sequence.
     */
    private val villageModel: Lazy<Random> = lazy { this.createVillageModel() }
    private val landscapeView: LandscapeView = spineActor.landscapeView
    private val villageLandscape: Lazy<VillageLifePart> = lazy { this.createVillageLandscape() }
    private val startListener: Script.ActionListener = object : Script.ActionListener {
        override fun onFinish(s: Script) {
            chooseAction()
        }
    }
    private val endListener: Script.ActionListener = object : Script.ActionListener {
        override fun onFinish(s: Script) {
            startMovement()
        }
    }

    private fun createVillageModel(): Random {
        return Random(Platform.now())
    }

    private fun createVillageLandscape(): VillageLifePart {
        return (landscapeView.landscape as HouseLandscape).life
    }

    private val horseController: GrandpaSpineActor
        get() = villageLandscape.value.horseActor.script as GrandpaSpineActor

    private fun spawnOfType(type: Int) {
        spineActor.load { loaded, _ ->
            villageLandscape.value.getContainer().addChild(loaded)
            // endListener starts the next wait once this tractor's script finishes.
            runScript(TractorActor(loaded, type), endListener)
        }
    }

    private fun startMovement() {
        // nextInt on the range draws from 240000 to 900000, both ends included, as the WalkAction
        // duration.
        val delay = villageModel.value.nextInt(spawnDelayRange)
        val walkAction = WalkAction(delay.toLong())
        walkAction.setTicker(landscapeView.renderer.ticker)
        runScript(walkAction, startListener)
    }

    private fun chooseAction() {
        val horseController = horseController
        if (horseController.isWithinDistance) {
            startMovement()
        } else {
            spawn()
        }
    }

    fun spawn() {
        // nextInt(2) gives 0 or 1, the two start modes TractorActor accepts. Any other value would
        // make it throw.
        spawnOfType(villageModel.value.nextInt(2))
    }

    override fun onStart() {
        startMovement()
        super.onStart()
    }

    companion object {
        private val spawnDelayRange: IntRange = IntRange(240000, 900000)
    }
}
