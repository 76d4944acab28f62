/*
 * Runs a bench scene in which the actor walks to a seat, sits and feeds the village chickens.
 * Modes 2000 (sit), 2001 (get up) and 2002 (feed or idle) are handled here, and lower modes pass
 * to GrandpaScene. onInit queues the walk-and-sit sequence and subscribes to "rain" on the
 * timeline, and onReset unsubscribes. Taps queue another bench action, or a getting-up sequence
 * once it rains or more than 120 s have elapsed. Each frame, updateAnimation starts the chicken
 * feeding partway through the feed clip and eases the actor's height between the seated and
 * standing levels.
 */
package grandpa

import util.WeightedPicker
import landscape.actor.SpineLandscapeActor
import events.EventBus
import core.DebugFlags
import core.Log
import math.MathUtils
import yo.mood.MoodIndicatorController

class GrandpaBenchChicken private constructor(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    private val mood: MoodIndicatorController,
    i: Int = 0
): GrandpaScene("grandpa_bench_chicken_feed", controller, actor, i), EventBus.EventListener {
    /**
     * Computed once at construction and never reassigned, so later changes to speedScale are not
     * picked up.
     */
    private var inverseScale = 1f / speedScale
    /**
     * Stays true from each 2002 entry until feeding is triggered, so one feed clip starts the
     * feeding at most once.
     */
    private var pecking = true

    /**
     * Indexed by subState in mode 2002, where index 3 is the chicken-feeding clip. Index 0, the
     * sitting clip, also serves modes 2000 and 2001.
     */
    private val walkAnimations: Array<String> = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
    private val feedWeights = WeightedPicker(arrayOf(Pair(1.0f, 1),
        Pair(1.0f, 2), Pair(2.0f, 3)))

    init {
        directionMode = 1
        gravityOn = false
        // Makes the chicken a neighbor, so separateFromNeighbors keeps the actor apart from it.
        neighbors.add(villageLandscape.getChickenActor())
    }

    override fun getFlipAnimation(
        walkAnim: String,
        isWalking: Boolean
    ): String? {
        // For the sitting clip the flip is "rotation/0" only while walking, and there is no flip
        // animation otherwise.
        return if (walkAnim == walkAnimations[0]) {
            if (isWalking) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.getFlipAnimation(walkAnim, isWalking)
        }
    }

    override fun getTransitionDuration(
        prev: String,
        next: String
    ): Float {
        // Repeating the sitting clip blends in 0.1 s instead of the base duration.
        if (prev == next && prev == walkAnimations[0]) {
            return 0.1f
        }
        return super.getTransitionDuration(prev, next)
    }

    override fun onTap() {
        // Rain, or more than 120 s elapsed, ends the scene: the actor gets up and leaves.
        // Otherwise a weighted pick from feedWeights chooses the next 2002 subState.
        if (raining || elapsedTime > 120.0f) {
            addCmd(2001, 0)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else {
            addCmd(2002, feedWeights.pick().toInt())
        }
    }

    override fun modeName(i: Int): String {
        return when (i) {
            2002 -> "ACTION"
            2001 -> "GETUP"
            2000 -> "SIT"
            else -> super.modeName(i)
        }
    }

    override fun onReset() {
        super.onReset()
        timeline.removeListener(this)
    }

    override fun onInit() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        addCmd(18)
        addCmd(501)
        if (mood.tryGrandpaStretch() && !isStretchSuppressed()) {
            addCmd(1009, 0)
        }
        // The seat's x offset for this actor goes to command 12 before command 11 targets node 34.
        // After sitting (2000), the first action is subState 3, the feeding clip.
        val x = villageLandscape.seatOffsets.getActorOffset(actor)
        addCmd(12, x)
        addCmd(11, 34)
        addCmd(2000, 0)
        addCmd(2002, 3)
        super.onInit()
        // Registered after super.onInit, and removed again in onReset.
        timeline.addListener("rain", this)
    }

    override fun updateAnimation(l: Long) {
        super.updateAnimation(l)
        val f1 = l * 0.001f
        if (mode in 2000 until 2003) {
            val entry = tracks[0]
            // The halfway test works like this: trackTime 1.2 of a 2.0 trackDuration gives 0.6,
            // which passes 0.5, so feeding with 34 starts. Clearing pecking then blocks repeats
            // until the next 2002.
            if (subState == 3 && pecking && entry != null && entry.trackTime / entry.trackDuration > 0.5f) {
                villageLandscape.getChickens().startFeeding(34)
                pecking = false
            }
            simpleStateUpdate(0, f1)
            separateFromNeighbors(f1)
            // Depth follows the second coordinate of the closest route-graph point, plus 1.
            actor.worldZ = routeGraph.closestPoint(position).coords()[1] + 1.0f
            // ease the height towards the sitting or standing level
            actor.worldY = when (mode) {
                2000 -> {
                    // The step is f1 * 2, so 500 ms of frame time gives a step of 1.0 toward -10.
                    // Mode 2002 pins the height at -10 directly.
                    val moveValue = MathUtils.moveToValue(actor.worldY, -10.0f, f1 * 2.0f)
                    moveValue
                }
                2001 -> {
                    val moveValue = MathUtils.moveToValue(actor.worldY, 0.0f, f1 * 2.0f)
                    moveValue
                }
                else -> -10.0f
            }
        }
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {
            raining = true
            // raining is never cleared, so every later tap takes the get-up branch.
            addCmd(9, 0)
        }
    }

    override fun onEvent(e: Any?) {
        // Any argument other than an EventBus.Event, null included, makes this cast throw.
        onRainEvent(e as EventBus.Event)
    }

    override fun getSpeedFactor(i: Int, name: String): Float {
        if (walkAnimations.contains(name)) {
            // Bench clips get 1/speedScale, so a speedScale of 2 gives 0.5.
            return inverseScale
        }
        return super.getSpeedFactor(i, name)
    }

    override fun setState2(i: Int, i2: Int) {
        if (DebugFlags.DEBUG && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(i) + ", " + i2 + ")")
        }
        // Modes 2000 and above are stored here. Only 2000 to 2002 start a clip on track 0; a
        // higher mode just records mode and subState.
        if (i >= 2000) {
            mode = i
            subState = i2
            when (i) {
                2000 -> {
                    // Here i - 2000 is 0, which selects the sitting clip.
                    playAnimation(0, walkAnimations[i - 2000], false)
                }
                2001 -> {
                    playAnimation(0, walkAnimations[0], false, false, true)
                }
                2002 -> {
                    // Re-arms the one-shot feeding for this clip.
                    pecking = true
                    playAnimation(0, walkAnimations[subState], false)
                }
            }
        } else {
            super.setState2(i, i2)
        }
    }

    private var raining: Boolean = false

    companion object
}
