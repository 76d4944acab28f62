/*
 * Runs a mushroom-picking scene around a basket at route node 36. When shown, the actor is either
 * placed at that node or routed to it, and a basket skeleton is posed there. Each refill may queue
 * one of two picking animations, then either steps back toward the basket or walks a short offset
 * and routes to node 36 again at reduced speed. A timeline "rain" event, or more than 120 of
 * elapsed time, switches refills to a fixed leaving sequence. onReset clears rainStarted, the
 * basket item and the listener.
 */
package grandpa

import events.EventBus
import geom.Vector2
import yo.mood.MoodIndicatorController
import util.WeightedPicker
import landscape.actor.SpineLandscapeActor
import core.DebugFlags
import core.Log

class MushroomPluckScene private constructor(controller: VillageHorseBehavior, actor: SpineLandscapeActor, private val mood: MoodIndicatorController, startState: Int = 0) :
    GrandpaScene("grandpa_mushrooms", controller, actor, startState, ),
    EventBus.EventListener {

    private val animNames = arrayOf(
        "pluck_the_mushroom/it_seemed",
        "pluck_the_mushroom/pluck_the_mushroom"
    )
    private var basketPosition = Vector2(0f, 0f)
    /**
     * Speed factor for the picking animations: the reciprocal of speedScale, read once at
     * construction.
     */
    private val basketScale = 1.0f / speedScale
    private var rainStarted = false
    /**
     * Route node where the basket sits and where the actor returns.
     */
    private val basketSpawnId = 36

    init {
        setDirectionMode(1)
    }

    override fun getFlipAnimation(
        walkAnim: String,
        flipped: Boolean
    ): String? {
        return if(walkAnim == animNames[0] || walkAnim == animNames[1]) {
            if(flipped) "rotation/0" else null
        } else super.getFlipAnimation(walkAnim, flipped)
    }


    override fun refillCommands() {
        if (!rainStarted && (getElapsedTime() <= 120f)) {
            // Three equal weights: 0 queues no animation, 1 queues mode 2000 and 2 queues mode
            // 2001.
            val scen = WeightedPicker(
                arrayOf(
                    Pair(1f, 0),
                    Pair(1f, 1),
                    Pair(1f, 2)
                )
            ).pick()
            when (scen) {
                1 -> addCmd(2000, 0)
                2 -> addCmd(2001, 0)
            }
            // dx is the basket's x minus the actor's x. For example, with dx 300 and direction not
            // 2, toBasket is false, so command 12 gets -300 + 50 = -250 and the route goes back to
            // node 36. With dx -100 instead, toBasket is true and 502 is queued with 0.
            val dx = basketPosition.x - position.x
            val reverse = actor.direction == 2
            val toBasket = dx > 700.0f && reverse || dx < 0.0f && !reverse
            if (toBasket) {
                addCmd(502, if (reverse) 1 else 0)
            } else {
                addCmd(12, -dx.toInt() + if (reverse) -50 else 50)
                addCmd(11, basketSpawnId)
                // Slows movement for the return walk; the leaving branch below restores the speed
                // to 1.
                speedMul = 0.6f
            }
            return
        }
        addCmd(14, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(5, 0)
        speedMul = 1f
    }

    override fun modeName(mode: Int) = when (mode ) {
        2000 -> "IT_SEEMS"
        2001 -> "PLUCK"
        else -> super.modeName(mode)
    }

    override fun onReset() {
        super.onReset()
        rainStarted = false
        removeItem("basket")
        timeline.removeListener(this)
    }

    override fun updateVisibility() {
        basketPosition = routeGraph.getNode(basketSpawnId).position
        addCmd(1001, 0)
        addCmd(1002, 0)
        val hasLocation = hasFlag(1)
        if (hasLocation) {
            actor.worldX = basketPosition.x
            actor.worldZ = basketPosition.y
        } else {
            addCmd(18)
            addCmd(501)
            if(mood.tryGrandpaStretch() && !hasAnyHandItem()) {
                addCmd(1009, 0)
            }
            addCmd(14, basketSpawnId)
        }
        setDirectionLocked(true)
        // Poses the basket skeleton with an offset of (0, -45).
        tweenPose(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))
        super.updateVisibility()
        timeline.addListener("rain" , this)
    }

    override fun updateAnimation(dt: Long) {
        super.updateAnimation(dt)
        val dts = dt / 1000f
        if (mode == 2000 || mode == 2001) {
            updateTrack1(0, dts)
        }
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            rainStarted = true
            // Only sets the flag and queues command 9. The current queue stays, and the switch to
            // leaving happens at the next refill.
            addCmd(9, 0)
        }
    }

    override fun onEvent(e: Any?) {
        onRainEvent(e as EventBus.Event)
    }

    override fun getSpeedFactor(mode: Int, name: String): Float {
        if (animNames.contains(name)) {
            return basketScale
        }
        return super.getSpeedFactor(mode, name)
    }

    override fun onSetup() {
        super.onSetup()
        loadSkeleton("basket", "animation", 1.0f) {}
    }

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(state) + ", " + subState + ")")
        }
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }

        this.mode = state
        this.subState = subState

        when (state) {
            // Mode 2000 plays animNames[0] and mode 2001 plays animNames[1], each once on track 0.
            2000, 2001 -> playAnimation(0, animNames[state - 2000], false)
        }
    }

    companion object {

    }
}
