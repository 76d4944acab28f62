/*
 * A walking landscape character that grazes between nodes of the village nav graph and runs off
 * when a tap lands near it, when a cat or dog approaches, when a book_fall event comes from within
 * 100 units, or when a countdown expires. The node index held in state picks position offsets and
 * run routes. Behaviour is queued as numbered commands through addCmd and replaced after
 * clearCommands. Modes 1000 and above are handled here, and lower ones go to WalkingActor.
 * Listeners added in doStart are removed in doFinish.
 */
package app.village.chicken

import app.landscape2.WalkingActor
import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import build.BuildFlags
import core.DebugFlags
import core.Log
import events.EventBus
import geom.Vector2
import geom.Vector3
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random
import landscape.actor.SpineLandscapeActor
import math.MathUtils2
import rs.lib.mp.pixi.RsEvent

class ChickenActor(actor: SpineLandscapeActor) : WalkingActor(name = "chicken", actor = actor), EventBus.EventListener {
    /**
     * Node index the chicken is at or heading to; starts at 25, and runAway plans routes only for
     * 23, 25 and 34.
     */
    private var state: Int = 25

    /**
     * Countdown in milliseconds; the chicken runs away when it runs out
     */
    private var timer: Int = 0

    private val idleStates = listOf(27, 28)

    init {
        directionMode = 1
        turnRadius = 1f
        walkAnimSpeed = 45f
        runSpeed = 300f
        turnAngleStart = 1f
        turnAngleEnd = 1f
        turnDecel = 1f
        setTurnDurationValue(4f)
    }

    private fun buildStateOffset(state: Int): Vector2 {
        val result = Vector2.fromLength(100f).times(Vector2(1f, 0.2f))
        // For node 23 the second component is made non-negative and raised by 20, so -10 becomes
        // 30; for 34 it is made non-positive, so 10 becomes -10; other nodes keep it as built.
        when (state) {
            23 -> {
                result.values[1] = abs(result.values[1])
                result.values[1] += 20f
            }
            34 -> {
                result.values[1] = -abs(result.values[1])
            }
        }
        return result
    }

    private fun checkProximity(point: Vector2, dist: Float, whenIdle: Boolean) {
        // With whenIdle false a running chicken is not checked; taps pass true, so they can
        // trigger runAway even mid-run.
        if (!whenIdle && moveMode == "run") return
        actor.parent?.globalToLocal(point, point)
        if (MathUtils2.distance(point.values[0], point.values[1], actor.x, actor.y) < dist) {
            runAway()
        }
    }

    private fun applyState(state: Int) {
        val stateOffset = buildStateOffset(state)
        addCmd(12, stateOffset.values[0].toInt())
        addCmd(13, stateOffset.values[1].toInt())
        // Re-applying the current node queues command 11, while a new node is stored and queued as
        // command 15; refillCommands passes the current state, so it always takes the first
        // branch.
        if (state == this.state) {
            addCmd(11, state)
        } else {
            this.state = state
            addCmd(15, state)
        }
        if (lazyRandom.nextBoolean()) {
            addCmd(CHICKEN_PECK, Random.nextInt(1000, 3000))
        }
        // Each round queues command 2 with 3000 to 5999 and a peck of 5000 to 8999 ms, since
        // Random.nextInt excludes its upper bound.
        val repeats = lazyRandom.nextInt(1, 3)
        for (i in 0 until repeats) {
            addCmd(2, Random.nextInt(3000, 6000))
            addCmd(CHICKEN_PECK, Random.nextInt(5000, 9000))
        }
    }

    private fun onStageMotion(event: RsEvent) {
        event.handled = true
        if (event.isUp && !event.isDragged) {
            if (actor.parent == null) return
            checkProximity(Vector2(event.x, event.y), 40f, true)
        }
    }

    private fun runAway() {
        if (isDebug() && DebugFlags.enabled) Log.i("===${actor.name}.runAway()")
        // The pending plan is dropped first; for a state other than 23, 25 or 34 nothing is queued
        // before setState(3).
        clearCommands()
        when (state) {
            23 -> {
                addCmd(CHICKEN_START_RUN, 0)
                addCmd(1, 18)
                addCmd(1, 28)
            }

            25 -> {
                addCmd(CHICKEN_START_RUN, 0)
                addCmd(1, idleStates.random(Random))
            }

            34 -> {
                addCmd(CHICKEN_START_RUN, 0)
                addCmd(1, 3)
                addCmd(1, 26)
                addCmd(1, 28)
            }
        }
        setState(3)
    }

    /** The chicken walks the village's nav graph, as the other characters do. */
    override fun onSetup() {
        super.onSetup()
        routeGraph = villageLandscape.navGraph
    }

    override fun onRouteStep(routeNodeIndex: Int) {
        // Arriving at 27 or 28 resets state to 25; arriving at 25 or 34 resumes walking with state
        // unchanged; other nodes are ignored.
        if (idleStates.contains(routeNodeIndex)) {
            startWalking()
            state = 25
        } else if (routeNodeIndex == 25 || routeNodeIndex == 34) {
            startWalking()
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "peck/default" && next == "idle/default") return 1f
        if (cur == "idle/default" && next == "peck/default") return 1f
        return super.getTransitionDuration(cur, next)
    }

    override fun refillCommands() {
        // Nothing is queued until the spine state exists; mobile builds only queue command 2 and
        // never call applyState.
        if (spine.state.isNull) return
        val mobile = BuildFlags.isMobile()
        if (mobile) {
            addCmd(2, Random.nextInt(3000, 6000))
        } else {
            applyState(state)
        }
    }

    override fun modeName(mode: Int): String {
        return when (mode) {
            CHICKEN_PECK -> "PECK"
            CHICKEN_START_RUN -> "START_RUN"
            else -> super.modeName(mode)
        }
    }

    fun getState2(): Int {
        return state
    }

    override fun doFinish() {
        super.doFinish()

        landscapeView.context.stage.onMotion.removeListener(::onStageMotion)

        villageLandscape.timeline.removeListener(this)
    }


    fun graze2(state: Int) {
        if (isDebug() && DebugFlags.enabled) Log.i("===${actor.name}.graze()")
        timer = 0
        moveMode = "walk"
        walkSpeed = walkAnimSpeedValue
        clearCommands()
        applyState(state)
        setState(3)
    }

    override fun doStart() {

        spine.skeleton.setSkin("")

        spine.alpha = 0f

        walkSpeed = walkAnimSpeedValue

        facing = if (lazyRandom.nextBoolean()) 1 else 2

        super.doStart()
        updateVisibility()

        landscapeView.context.stage.onMotion.addListener(::onStageMotion)
        villageLandscape.timeline.addListener("book_fall", this)

        addApproach(ApproachData("cat", distance = 70f))
        addApproach(ApproachData("dog", distance = 110f))
    }

    override fun onApproach(data: ApproachData) {
        val actor = checkNotNull(data.cachedActor)
        if (actor.name == "cat" || actor.name == "dog") {
            runAway()
        }
    }

    fun isIdle2(): Boolean {
        val nearestState = routeGraph.findNearest(position)
        return (state == nearestState && moveMode != "run")
    }

    override fun update(deltaMs: Long) {
        // Countdown from setTimer: 2000 ms with 16 ms frames reaches 0 on the 125th update and
        // calls runAway once, after which the timer stays non-positive.
        if (timer > 0) {
            timer -= deltaMs.toInt()
            if (timer <= 0) {
                runAway()
            }
        }
        super.update(deltaMs)
        val dt = deltaMs * 0.001f
        val mc = mode
        when (mc) {
            1, 10, 11 -> {
                val cmdValue = subState
                // Near nodes 2 and 34, worldZ is capped at the node point's second component when
                // that exceeds 0.1, and the third velocity component is zeroed.
                if (cmdValue == 2 || cmdValue == 34) {
                    val node = routeGraph.getNode(cmdValue)
                    val locationPoint = node.point
                    if (locationPoint.values[1] > 0.1f && actor.worldZ > locationPoint.values[1]) {
                        velocityValue.values[2] = 0f
                        actor.worldZ = locationPoint.values[1]
                    }
                }
            }

            CHICKEN_START_RUN -> {
                setState(3)
            }

            CHICKEN_PECK -> {
                applyForce(Vector2(0f, 0f), turnDuration, dt)
                // At most 50 ms counts per update, so a 1000 ms peck takes at least 20 updates
                // even when frames are slow.
                timeLeft -= min(50L, deltaMs)
                if (timeLeft <= 0L) {
                    setState(3)
                }
            }
        }
    }

    fun onBookFall(event: EventBus.Event) {
        if (event.type != "book_fall") return
        if (moveMode == "run") return
        val sender = checkNotNull(event.sender) as WalkingActor
        val delta = position - sender.position
        // Only the first two components count: a delta of (60, 80) gives 100, which is not under
        // 100, so the chicken stays.
        val dist = sqrt(delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1])
        if (dist < 100) {
            runAway()
        }
    }

    override fun onEvent(event: Any?) {
        onBookFall(event as EventBus.Event)
    }

    fun runTo2(state: Int) {
        if (isDebug() && DebugFlags.enabled) Log.i("===${actor.name}.runTo()")
        val stateOffset = buildStateOffset(state)
        clearCommands()
        // Unlike applyState, queues command 11 followed by command 8, with no pecks.
        addCmd(CHICKEN_START_RUN, 0)
        addCmd(12, stateOffset.values[0].toInt())
        addCmd(13, stateOffset.values[1].toInt())
        addCmd(11, state)
        addCmd(8, 0)
        setState(3)
    }

    fun scatter2(state: Int) {
        if (isDebug() && DebugFlags.enabled) Log.i("===${actor.name}.scatter($state)")
        val location = routeGraph.getNode(state).point
        val stateOffset = buildStateOffset(state)
        // Places the actor directly at the node point plus the offset and origin, with the first
        // component going to worldX and the second to worldZ, and queues no commands.
        actor.worldX = (location + stateOffset).values[0] + origin.values[0]
        actor.worldZ = (location + stateOffset).values[1] + origin.values[1]
        this.state = state
    }

    fun setTimer(milliseconds: Int) {
        if (timer <= 0) timer = milliseconds
    }

    override fun setState(mode: Int, value: Int) {
        if (isDebug() && DebugFlags.enabled) Log.i("===${actor.name}.setState(${modeName(mode)}, $value)")
        // Codes from 1000 up are this class's own modes; lower ones go to WalkingActor.
        if (mode < 1000) {
            super.setState(mode, value)
            if (WalkingActor.isWalkState(mode)) {
                if (moveMode == "walk") {
                    val location0 = routeGraph.getNode(25).point
                    val delta = position - location0
                    val dist = sqrt(delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1])
                    // In walk mode, walk states triple speed while more than 200 units from node
                    // 25: at 250 away the speed is 3× walkAnimSpeedValue, and at 150 it is 1×.
                    walkSpeed = if (dist > 200f) walkAnimSpeedValue * 3f else walkAnimSpeedValue
                }
            }
            return
        }
        this.mode = mode
        this.subState = value
        when (this.mode) {
            CHICKEN_PECK -> {
                spine.alpha = 1f
                timeLeft = value.toLong()
                playAnimation(0, "peck/default", true)
            }

            CHICKEN_START_RUN -> {
                spine.alpha = 1f
                moveMode = "run"
                walkSpeed = runSpeed - lazyRandom.nextInt(70)
            }
        }
    }

    /** Milliseconds the current peck lasts. */
    private var timeLeft = 0L

    val villageLandscape: VillageLifePart
        get() = (landscapeView.landscape as HouseLandscape).life

    companion object {
        /**
         * Both must stay at 1000 or above, since setState routes modes below 1000 to the
         * superclass.
         */
        const val CHICKEN_PECK: Int = 1000

        const val CHICKEN_START_RUN: Int = 1001
    }
}
