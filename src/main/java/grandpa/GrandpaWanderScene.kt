/*
 * Drives a wandering scene for the actor. When shown, it picks one of two fixed lists of route
 * nodes. Each refill then queues a route to a random node from that list, followed by two to four
 * mini-scene actions. Modes of 2000 and above are handled here by playing a mini-scene animation
 * on track 0, while lower modes go to the base scene. After 90 of elapsed time, or when a "rain"
 * timeline event arrives, a fixed leaving sequence replaces the wandering. updateVisibility has to
 * run before refillCommands, because it sets points and registers the rain listener that onReset
 * later removes.
 */
package grandpa

import events.EventBus
import kotlin.random.Random
import yo.mood.MoodIndicatorController
import util.RandomIndex
import landscape.actor.SpineLandscapeActor
import core.DebugFlags
import core.Log

class GrandpaWanderScene(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val mood: MoodIndicatorController, startState: Int = 0) :
    GrandpaScene("grandpa_wander", controller, actor, startState), EventBus.EventListener {
    /**
     * Route node ids chosen in updateVisibility; being lateinit, reading it before then throws.
     */
    private lateinit var points: List<Int>
    private val random = RandomIndex(2)
    /**
     * Speed factor for mini-scene animations, recomputed every frame from the sun fade.
     */
    private var rainAmount: Float = 1.0f
    private val miniSceneAnims = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    init {
        setDirectionMode(1)
        speedMul = 0.65f
    }

    override fun getFlipAnimation(
        walkAnim: String,
        flipped: Boolean
    ): String? {
        // A mini-scene animation that plays flipped uses "rotation/0" instead of the base scene's
        // choice.
        val getFlipAnimation = if (miniSceneAnims.contains(walkAnim) && flipped) {
            "rotation/0"
        } else super.getFlipAnimation(walkAnim, flipped)
        return getFlipAnimation
    }

    override fun refillCommands() {
        // Once elapsed time exceeds 90, the scene routes to node 2 and queues its closing commands
        // instead of wandering.
        val isRaining = getElapsedTime() > 90f
        if (isRaining) {
            tryRouteTo(2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        // Keep picking random points until a route to one is found
        var isPathSelected = false
        // Keeps drawing random nodes from points until tryRouteTo returns nonzero, so at least one
        // node in the list must be routable.
        do {
            val position = points.random(Random)
            if (tryRouteTo(position) != 0) {
                isPathSelected = true
            }
        } while (!isPathSelected)
        // When the mood is hot, a random float above 0.7 queues index 7, "mini_scene/sweat". The
        // same check repeats after the loop, so up to two sweats can bracket the actions.
        if (mood.isHot() && lazyRandom.nextFloat() > 0.7f) {
            addCmd(2000, 7)
        }

        // nextInt(2, 5) gives 2, 3 or 4 actions, each using an index from random.nextInt(7).
        val count = lazyRandom.nextInt(2, 5)
        var i = 0
        while (i < count) {
            addCmd(2000, random.nextInt(7))
            i++
        }
        if (mood.isHot() && lazyRandom.nextFloat() > 0.7f) {
            addCmd(2000, 7)
        }

    }

    override fun modeName(mode: Int) = if (mode == 2000) "ACTION" else super.modeName(mode)

    override fun onReset() {
        super.onReset()
        timeline.removeListener(this)
    }

    override fun updateVisibility() {
        // Each showing picks one of two fixed node lists, which every later refill draws from.
        points = if (lazyRandom.nextBoolean()) {
            listOf(8, 9, 34, 2, 3, 18)
        } else {
            listOf(1, 23, 0, 5)
        }
        addCmd(1001, 0)
        addCmd(1002, 0)

        // With flag 1, the actor is placed directly on a random node from points. Otherwise entry
        // commands are queued, plus a stretch if the mood allows it and the hands are empty.
        val hasHorse = hasFlag(1)
        if (hasHorse) {
            val position = routeGraph.getNode(points.random(Random)).position
            actor.worldX = position.x
            actor.worldZ = position.y
        } else {
            addCmd(18)
            addCmd(501)
            if (mood.tryGrandpaStretch() && !hasAnyHandItem()) {
                addCmd(1009, 0)
            }
        }
        super.updateVisibility()
        // The listener is added after base setup, and onReset removes it so a reset scene stops
        // receiving rain.
        timeline.addListener("rain" , this)
    }


    override fun updateAnimation(dt: Long) {
        super.updateAnimation(dt)
        // Maps sun fade linearly: a fade of 0 gives 0.7, and a fade of 1 gives about 0.5.
        rainAmount = -0.19999999f * mood.getSunFade() + 0.7f
        val dts = dt * 0.001f
        if (mode == 2000) {
            updateTrack1(0, dts)
        }
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // Rain arriving while in mode 500 or 5 is ignored, so the closing sequence already
            // queued is not restarted.
            val filterList = listOf<Int>(500, 5).contains(mode)
            if (filterList) {
                return
            }
            // Drops everything queued and replaces it with the fixed rain sequence.
            clearCommands()
            addCmd(1010, 0)
            addCmd(14, 2)
            addCmd(1011, 0)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        }
    }

    override fun onEvent(e: Any?) {
        onRainEvent(e as EventBus.Event)
    }

    override fun getSpeedFactor(mode: Int, name: String): Float {
        val result = if (miniSceneAnims.contains(name)) {
            rainAmount
        } else {
            super.getSpeedFactor(mode, name)
        }
        return result
    }

    override fun onSetup() {
        super.onSetup()
        playUmbrellaAnim()
    }

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(state) + ", " + subState + ")")
        }
        // Modes below 2000 belong to the base scene. Mode 2000 plays miniSceneAnims[subState] once
        // on track 0, so subState must be in 0..7.
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }

        this.mode = state
        this.subState = subState

        when (state) {
            2000 -> playAnimation(0, miniSceneAnims[subState], false)
        }
    }

    companion object {

    }
}
