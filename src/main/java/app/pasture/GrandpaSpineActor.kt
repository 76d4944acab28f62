/*
 * Drives a landscape horse actor through an endless cycle of a random wait followed by a Spine
 * animation. Each HorseBehavior run reports to waitFinishedListener, which starts a WalkAction
 * wait. That wait reports to readyListener, which picks the next animation, so the two listeners
 * hand control back and forth. On start, the cycle opens with animation 7 about 30% of the time
 * and with a wait otherwise.
 */
package app.pasture

import landscape.actor.SpineLandscapeActor
import grandpa.VillageHorseBehavior
import kotlin.random.Random
import kotlin.random.nextInt
import core.DebugFlags
import core.Platform
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script
import script.WalkAction
import app.landscape2.HouseLandscape

class GrandpaSpineActor(private val spineActor: SpineLandscapeActor) : Actor2dScript(spineActor) {
    /**
     * Seeded from the platform seed plus this object's hash code, so separate actors draw
     * different sequences. It is created on first use through timer.
     */
    private val lazyTimer = lazy { Random(Platform.randomSeed() + hashCode()) }

    private val landscapeView = spineActor.landscapeView
    private val villageLandscape = (landscapeView.landscape as HouseLandscape).life
    private val landscapeContainer = villageLandscape.getContainer()
    private val readyListener = object : Script.ActionListener {
        override fun onFinish(s: Script) {
            chooseAnimation()
        }
    }
    private val waitFinishedListener = object : Script.ActionListener {
        override fun onFinish(s: Script) {
            startWaitTask()
        }
    }

    private val timer get() = lazyTimer.value

    override fun onStart() {
        if (timer.nextFloat() <= .3f) {
            playAnimation(7)
        } else {
            startWaitTask()
        }
        super.onStart()
    }

    val isActive: Boolean
        get() {
            val script = child as? HorseBehavior ?: return false
            return script.active
        }

    val isWithinDistance: Boolean
        get() {
            val behavior = child as? HorseBehavior ?: return false
            if (!behavior.active) return false
            var result = false
            val targetPoint = behavior.walkTarget
            val indices = villageLandscape.spotIndices
            // Projects the behavior's walk target onto the nav-graph route for the spot indices,
            // then measures that point's distance to the actor's world XZ position. Under 50
            // counts as within distance; a missing or inactive behavior gives false.
            val spinePosition = villageLandscape.navGraph.route(indices).projectPoint(targetPoint)
            val pointDistance = (spinePosition - spineActor.worldPositionXZ).length()
            if (pointDistance < 50) {
                result = true
            }
            return result
        }

    /**
     * The body runs once the Spine data is loaded. Indices 2 to 5 are the season animations. When
     * the village horse is not idle-running, a deferred call makes it start walking, while an
     * immediate call folds the index to 0 or 1: 3 becomes 1 and 4 becomes 0.
     */
    fun playAnimation(before: Int, deferred: Boolean = false) {
        spineActor.load { _, _ ->
            var index = before
            spineActor.spineObject.skeleton.setSkin("grey")
            spineActor.updateHitRect()
            spineActor.onTap.add(villageLandscape.horseColorListener)
            landscapeContainer.addChild(spineActor)
            if (index in 2..5) {
                val horse = villageLandscape.grandpaActor.script as VillageHorseBehavior
                if (!horse.idleRunning) {
                    if (deferred) {
                        horse.startWalk()
                    } else {
                        index %= 2
                    }
                }
            }
            runScript(HorseBehavior(spineActor, index), waitFinishedListener)
        }
    }

    fun playRandomAnimation(deferred: Boolean = false) {
        val index = listOf(0, 1, 6).random(Random)
        playAnimation(index, deferred)
    }

    fun playSeasonAnimation(deferred: Boolean) {
        val winter = landscapeView.context.seasonModel.seasonId == "winter"
        // Winter picks from 4 and 5, and every other season from 2 and 3.
        val source = if (winter) mutableListOf(4, 5) else mutableListOf(2, 3)
        val index = source.random(Random)
        playAnimation(index, deferred)
    }

    fun startWaitTask() {
        // The wait length is drawn uniformly from 60000 to 240000 inclusive and is driven by the
        // renderer's ticker.
        val task = WalkAction(timer.nextInt(TIMEOUT_RANGE).toLong())
        task.setTicker(landscapeView.renderer.ticker)
        runScript(task, readyListener)
    }

    private fun chooseAnimation() {
        // Debug builds vary among 0, 1 and 6; otherwise the cycle always replays 6.
        if (DebugFlags.isDebug) {
            playRandomAnimation()
        } else {
            playAnimation(6)
        }
    }

    companion object {
        private val TIMEOUT_RANGE = IntRange(60000, 240000)
    }
}
