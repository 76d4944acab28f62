/*
 * Drives a cow on the village pasture. It queues walk, step and turn commands, plays its Spine
 * animations on three tracks, and reacts to milking events from the timeline. Track 0 carries the
 * body animation. Whenever its entry changes, the playAnimation override starts or stops two side
 * timers, which doTick then fires through updateTimers(2) to play tail moves on track 1 and head
 * moves on track 2. doStart places the cow by its start type and subscribes to both milking
 * events, and doFinish unsubscribes and fades the side tracks. While milking is set,
 * refillCommands adds nothing, so only the commands queued by the milking handler run.
 */
package pasture

import landscape.actor.SpineLandscapeActor
import util.WeightedPicker
import core.DebugFlags
import math.MathUtils
import core.Log
import core.Platform
import events.EventBus
import geom.Vector2
import app.grandma.MilkingCow
import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import rs.lib.mp.spine.SpineTrackEntry
import app.landscape2.WalkingActor
import kotlin.random.Random

/**
 * Modes from 1000 upwards are handled here in setState and doTick; lower modes go to WalkingActor.
 */
class CowActor(actor: SpineLandscapeActor, private var startType: Int) : WalkingActor("cow", actor), EventBus.Listener {
    /**
     * Set by cow_init_milk and cleared by cow_finish_milk; refillCommands queues nothing while it
     * is true.
     */
    private var milking = false
    /**
     * Index 0 times the tail track 1 and index 1 the head track 2; a timestamp of 0 marks a timer
     * as stopped.
     */
    private var milkCooldowns: Array<CowCooldown> = arrayOf(CowCooldown(0.0f, 0L), CowCooldown(0.0f, 0L))
    /**
     * Indices 0 and 1 are the two step animations, 2 the head grass animation on track 2, 4 the
     * head lift played when stopping, and 5 to 8 the tail moves for track 1.
     */
    private val animationNames = arrayOf<String>(
        "pasture/default_1_step",
        "pasture/default_2_step",
        "pasture/default_head_pinching_grass",
        "idle/head_moo",
        "idle/head_up",
        "idle/tail_1",
        "idle/tail_2",
        "idle/tail_3",
        "idle/tail_4"
    )

    /**
     * Route planning uses the village navigation graph; villageLandscape casts the landscape, so
     * construction fails if it is not a HouseLandscape.
     */
    init {
        setLayer(2)
        setScale(1.0f)
        setStepDistance(100.0f)
        setStepRatio(1.333f)
        setAnimationScale(1.0f)
        setTurnScale(1.0f)
        setAcceleration(4.0f)
        routeGraph = villageLandscape.navGraph
    }

    /**
     * Makes the timer for the 1-based track due at once: a timestamp one second back with zero
     * delay passes the check in updateTimers(2) as soon as the entry on that track is absent or
     * shorter than one second.
     */
    private fun resetCooldown(track: Int) {
        milkCooldowns.get(track - 1).timestamp = (Platform.now() - 1000).toLong()
        milkCooldowns.get(track - 1).delay = 0.0f
    }

    /**
     * Action 0 starts timers, 1 stops them along with the side tracks, 2 fires every due timer;
     * other values do nothing.
     */
    private fun updateTimers(action: Int) {        // track 1 plays tail animations, track 2 head movements,
        // each one again once its delay has passed
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    val rt = Platform.now()

                    for (index in 0 until milkCooldowns.size) {
                        var trackTime: Float = 0.0f
                        val cd: CowCooldown = milkCooldowns.get(index)
                        val trackIndex = index + 1
                        // Only running timers are checked; stopped ones stay silent until action 0
                        // restarts them.
                        if (cd.timestamp != 0L) {
                            val track: SpineTrackEntry? = tracks.get(trackIndex)
                            if (track != null) {
                                trackTime = track!!.trackDuration
                            }
                            // A timer is due when the seconds since its timestamp, minus the
                            // length of the animation now on its track, exceed its delay. Example:
                            // started 10,000 ms ago with a 1.5 s entry and delay 8 gives 8.5 > 8,
                            // so it fires; with delay 9 it waits.
                            if ((rt - cd.timestamp) * 0.001f - trackTime <= cd.delay) {
                                continue
                            }
                            if (trackIndex != 1) {
                                if (trackIndex != 2) {
                                    continue
                                } else {        // head
                                    val anim = trackAnims.get(0)
                                    // The head animation plays only while the body shows a step or
                                    // walk/stay, but the delay is re-rolled either way, so the
                                    // check repeats every 2 to 4 seconds.
                                    if (anim == animationNames.get(0) || anim == animationNames.get(1) || anim == "walk/stay") {
                                        playAnimation(trackIndex, animationNames.get(2), true, false)
                                    }
                                    cd.delay = Random.nextFloat() * 2.0f + 2.0f
                                }

                            } else {        // tail
                                val tailAnims = listOf(
                                    animationNames.get(5),
                                    animationNames.get(6),
                                    animationNames.get(7),
                                    animationNames.get(8),
                                    "walk/stay"
                                )

                                // walk/stay is one of the five equal picks, so some rounds play it
                                // instead of a tail move.
                                val s: String = tailAnims.random(Random)
                                // The delay that follows is 8 plus the truncated product 4 ×
                                // nextFloat, which is always a whole 8, 9, 10 or 11 seconds.
                                playAnimation(trackIndex, s, false, false)
                                // range start plus a random whole number of seconds
                                cd.delay =
                                    DEFAULT_SIZE.start + ((DEFAULT_SIZE.endInclusive - DEFAULT_SIZE.start) * lazyRandom.nextFloat()).toInt()
                            }
                            // Restarting from now means the next check also subtracts the length
                            // of the animation just started.
                            cd.timestamp = Platform.now()
                        }
                    }

                }
            } else {        // stop the side tracks and their timers
                // Tracks 1 and 2 fade out over 0.2 s; zeroed timestamps let action 0 start the
                // timers fresh later.
                var track = 0
                for (cd in milkCooldowns) {
                    val nextTrack = track + 1
                    stopAnimation(nextTrack, 0.2f)
                    cd.timestamp = 0
                    track = nextTrack
                }
            }
        } else {        // start the timers that are not running yet
            // Running timers are left alone, so repeated starts while walking don't push the next
            // move back; the first tail delay is 8 to 11 s.
            if (milkCooldowns[0].timestamp == 0L) {
                milkCooldowns.get(0).timestamp = Platform.now()
                milkCooldowns.get(0).delay =
                    DEFAULT_SIZE.start + ((DEFAULT_SIZE.endInclusive - DEFAULT_SIZE.start) * lazyRandom.nextFloat()).toInt()
            }

            // The head timer first fires after 1 to 3 s, sooner than its later 2 to 4 s rounds.
            if (milkCooldowns[1].timestamp == 0L) {
                milkCooldowns.get(1).timestamp = Platform.now()
                milkCooldowns.get(1).delay = Random.nextFloat() * 2.0f + 1.0f
            }
        }
    }

    override fun playAnimation(
        track: Int,
        name: String,
        queued: Boolean,
        entry: Boolean,
        entry1: Boolean,
        delay: Float
    ): SpineTrackEntry? {    // in transition set track timers
        val prevTrack = tracks.get(0)        // main track anim changed
        val result = super.playAnimation(track, name, queued, entry, entry1, delay)
        // Entries are compared, not names, so replaying the same animation on track 0 also counts
        // as a change. Walk, stay and step animations start the side timers; any other body
        // animation stops them. Only track 0 calls get here, so the side-track plays inside
        // updateTimers don't recurse.
        if (track == 0 && prevTrack != tracks.get(0)) {
            val turnAnims = setOf("walk/default", "walk/stay", animationNames.get(0), animationNames.get(1))
            if (turnAnims.contains(trackAnims.get(0))) {
                updateTimers(0)
            } else {
                updateTimers(1)
            }
        }
        return result
    }

    /**
     * Step animations move the cow at half the speed scale during the first 80% of each step and
     * stand still for the rest; e.g. trackTime 0.6 of 1.0 gives 0.5 × scale, 0.9 gives 0. Other
     * animations use WalkingActor's speed, and no entry or a null name yields 0.
     */
    override fun getCurrentSpeed(): Float {
        val e = spine.state.getCurrent(0)
        if (e != null) {
            var ret = 0.0f
            val name: String? = e.animationName
            if (name != null) {
                val progress = e.trackTime / e.trackDuration
                if (name == animationNames.get(0) || name == animationNames.get(1)) {
                    if (progress < 0.8f) {
                        ret = 0.5f * getSpeedScale()
                    }
                } else {
                    ret = super.getCurrentSpeed()
                }
            }
            return ret
        }
        return 0.0f
    }

    /**
     * The first matching case wins: walk/default to walk/turn takes 0.2 s, not the 0.35 s of the
     * general turn case, and any blend into or out of the head grass animation takes 0.8 s unless
     * one of the first two cases matched.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return if (cur == "walk/default" && next == "walk/turn") {
            0.2f
        } else if (cur == "walk/default" && next == "walk/end") {
            0.1f
        } else if (cur == animationNames.get(2) || next == animationNames.get(2)) {
            0.8f
        } else if (cur == "walk/default" && next.startsWith("idle/")) {
            0.25f
        } else if (next == animationNames.get(0)) {
            0.2f
        } else if (next == "walk/turn") {
            0.35f
        } else super.getTransitionDuration(cur, next)
    }

    /**
     * While milking, nothing is added, so the milking sequence is not mixed with wandering.
     */
    override fun refillCommands() {
        val so = 1
        if (milking) {
            return
        }
        // After 180 seconds of elapsed time the cow stops wandering: when facing 1 it first queues
        // the turn mode, then commands 14 with 32 and 5.
        if (elapsedTime > 180.0f) {
            if (facing == so) {
                this.addCmd(1000, 1)
            }
            this.addCmd(14, 32)
            addCmd(5)
        } else {
            // Picks 0 or 1 from the weighted pairs, 2.0 for 0 and 1.0 for 1. 0 walks a route, and
            // 1 queues step animations in place.
            val rand: Int = (WeightedPicker(arrayOf(Pair(2.0f, 0), Pair(1.0f, 1))).pick() as Number).toInt()
            if (rand != 0) {
                if (rand == 1) {
                    // Seven rounds, each made of a step, a command 4 with a random 2,000 to 9,999,
                    // the second step and another command 4, followed by the pasture stop mode.
                    for (i in 0..6) {
                        addCmd(WALK_STEP1)
                        addCmd(4, lazyRandom.nextInt(2000, 10000))
                        addCmd(WALK_STEP2)
                        addCmd(4, lazyRandom.nextInt(2000, 10000))
                    }
                    addCmd(WALK_PASTURE_STOP)
                }
            } else {
                // Routes from the node nearest the cow to a random node of obstacleIndices; the
                // loop redraws until the target differs from the start.
                val current = routeGraph.route(villageLandscape.obstacleIndices).findNearest(position)
                var next = current
                while (next == current) {
                    next = villageLandscape.obstacleIndices.random(Random)
                }
                addRouteBetween(current, next)
                addCmd(7)
            }
        }
    }

    override fun modeName(i: Int): String {
        return if (i != 1002) {
            if (i != 1003) {
                if (i != 1005) {
                    if (i != 1006) {
                        if (i != 1000) {
                            super.modeName(i)
                        } else {
                            "TURN"
                        }
                    } else {
                        "SET_SLOW_WALK"
                    }
                } else {
                    "WALK_PASTURE_STOP"
                }
            } else {
                "WALK_STEP2"
            }
        } else {
            "WALK_STEP1"
        }
    }

    /**
     * Reads event.value as an Int bit set and event.sender as the MilkingCow; both casts throw if
     * an event carries other types.
     */
    fun onCowEvent(event: EventBus.Event) {
        if (isDebug()) {
            Log.i("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        val type: String = event.type
        if (type == "cow_init_milk") {
            val props = (event.value as Int).toUInt()
            val data = event.sender as MilkingCow
            milking = true
            clearCommands()
            if ((props and 1u) != 0u) {        // place the cow at the milking spot directly
                actor.worldPositionXZ = routeGraph.getNode(data.cowNodeId).position.add(data.cowOffset)
                clearAllTracks()
                setFacing(2)
                applyFacing()
                addCmd(19, 1)
                setState(3)
            } else {
                // Otherwise the cow walks there. The x target is the offset shifted 60 right for
                // nodes 25 and 42 and 60 left for any other node, e.g. offset x 300 gives 360 at
                // node 42 and 240 elsewhere.
                val dx = when (data.cowNodeId) {
                    25, 42 -> 60f
                    else -> -60f
                }
                addCmd(12, (data.cowOffset.values.get(0) + dx).toInt())
                addCmd(13, data.cowOffset.values.get(1).toInt())
                // For node 25 the cow is first placed at node 11 moved by (-190, -100), facing 2,
                // and then routed to the node with command 11.
                if (data.cowNodeId == 25) {
                    actor.worldPositionXZ =
                        routeGraph.getNode(11).position
                            .add(Vector2((-190).toFloat(), (-100).toFloat()))
                    setFacing(2)
                    applyFacing()
                    addCmd(11, data.cowNodeId)
                    addCmd(7)
                    addCmd(19, 1)
                    setState(3)
                } else {
                    addCmd(15, data.cowNodeId)
                    addCmd(7)
                    addCmd(19, 1)
                }
            }

        } else if (type == "cow_finish_milk") {
            // Ends milking and queues command 4 with 1500 and command 1 towards node 31; after
            // that, refillCommands may queue wandering again.
            milking = false
            clearCommands()
            addCmd(4, 1500)
            addCmd(1, 31)
            setState(3)
        }

    }

    /**
     * Unsubscribes from the timeline before finishing; updateTimers(1) then fades tracks 1 and 2
     * and stops both timers.
     */
    override fun doFinish() {
        villageLandscape.timeline.removeListener(this)
        super.doFinish()
        updateTimers(1)
    }

    override fun doStart() {
        // The cow starts invisible; entering the turn mode in setState sets alpha back to 1.
        spine.setAlpha(0.0f)
        walkSpeed = getSpeedScale()

        if (startType == 0) {
            // Start type 0 enters at the right edge of the view, at the depth of the first
            // obstacle node.
            val pt = Vector2(landscapeView.landscape.viewWidth.toFloat(), 0.0f)
            actor.worldZ = routeGraph.getNode(villageLandscape.obstacleIndices.first()).position.values.get(1)
            actor.screenX = rootSprite.globalToLocal(pt, pt).values.get(0)

            // The scan goes through obstacleIndices in order and stops at the first node not left
            // of the start, so found is the node before it. It stays 39 when the first node is
            // already not left of the start.
            var found = 39
            for (i in villageLandscape.obstacleIndices) {
                if (routeGraph.getNode(i).position.values.get(0) < actor.worldX) {
                    found = i
                    continue
                } else {
                    break
                }
            }
            // Moving 100 further out and facing 1 lets the cow walk in to the found node with
            // command 1, then switch to slow walking.
            actor.worldX = actor.worldX + 100.0f
            setFacing(1)
            applyFacing()
            addCmd(1, found)
            addCmd(SET_SLOW_WALK)

        } else if (startType == 1) {
            actor.worldZ = routeGraph.getNode(villageLandscape.obstacleIndices.first()).position.values.get(1)
            // Start type 1 mirrors type 0 from the left edge, at screen x 0.
            actor.screenX = rootSprite.globalToLocal(Vector2(0.0f, 0.0f)).values.get(0)

            // Same scan in reverse with default 31; afterwards the cow is moved 100 left, past the
            // edge, and faces 2.
            var found = 31
            for (i in villageLandscape.obstacleIndices.reversed()) {        // entering from the left: nearest node to the right of the start
                if (routeGraph.getNode(i).position.values.get(0) > actor.worldX) {
                    found = i
                    continue
                } else {
                    break
                }
            }
            actor.worldX = actor.worldX - 100.0f
            setFacing(2)
            applyFacing()
            addCmd(1, found)
            addCmd(SET_SLOW_WALK)
        } else if (startType == 2) {
            // Start type 2 begins 150 left of node 11 and routes to node 42 with command 15.
            actor.worldPositionXZ = routeGraph.getNode(11).position
            actor.worldX = actor.worldX - 150.0f
            setFacing(2)
            applyFacing()
            addCmd(15, 42)
            addCmd(SET_SLOW_WALK)
        } else {
            // Any other start type fails before super.doStart runs, so no listeners are added.
            throw Exception("Unknown start type: " + startType)
        }

        // Facing is applied again after the base start, and the milking listeners are added only
        // once the start has succeeded.
        super.doStart()
        applyFacing()


        villageLandscape.timeline.addListener("cow_init_milk", this)
        villageLandscape.timeline.addListener("cow_finish_milk", this)
    }

    override fun doTick(j: Long) {
        super.doTick(j)

        // j is in milliseconds and dt in seconds, e.g. 16 ms gives 0.016.
        val dt = j * 0.001f
        when (mode) {
            WALK_STEP1, WALK_STEP2 -> {
                // Step modes move the actor with track 0 and keep the side timers firing; the
                // pasture stop follows track 2, where the head lift plays.
                moveAlongTrack(0, dt)
                updateTimers(2)
            }

            WALK_PASTURE_STOP -> {
                moveAlongTrack(2, dt)
            }

            4 -> {
                applyForce(Vector2(0.0f), 6.0f * 1.0f, dt)
                updateTimers(2)
            }

            TURN -> {
                applyForce(
                    Vector2(
                        0.0f,
                    ),
                    4.0f * 1.0f,
                    dt
                )
                // The turn ends when track 0 is empty or its turn animation has completed; only
                // then are facing flipped and state 3 set.
                if ((tracks[0] == null || tracks[0]!!.isComplete)) {
                    setFacing(MathUtils.oppositeDirection(facing))
                    applyFacing()
                    setState(3)
                }
            }

            else -> {
                when (mode) {
                    // Modes 1, 11 and 19 also keep firing tail and head animations; other base
                    // modes don't.
                    1, 11, 19 -> {
                        updateTimers(2)
                    }
                }
            }
        }
    }

    /**
     * Casts to EventBus.Event, so any other object throws.
     */
    override fun onEvent(obj: Any?) {
        onCowEvent(obj as EventBus.Event)
    }

    override fun getWalkSet(): Set<String> {
        return super.getWalkSet() + setOf(animationNames.get(0), animationNames.get(1))
    }

    /**
     * The debug line prints modeName, so the custom ids show as names.
     */
    override fun setState(i: Int, i2: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(i) + ", " + i2 + ")")
        }

        // Ids below 1000 belong to WalkingActor; the rest are stored here directly without calling
        // super.
        if (i < 1000) {
            super.setState(i, i2)
            return
        } else {
            mode = i
            subState = i2
            when (mode) {
                TURN -> {        // 1000
                    spine.setAlpha(1.0f)
                    clearAllTracks()
                    playAnimation(0, moveMode + "/turn", false)
                }

                WALK_STEP1 -> {        // 1002
                    playAnimation(0, animationNames.get(0), false)
                    // Step 1 makes the head timer due at once, so head animation can start with
                    // the first step.
                    resetCooldown(2)
                }

                WALK_STEP2 -> {        // 1003
                    playAnimation(0, animationNames.get(1), false)
                }

                WALK_PASTURE_STOP -> {        // 1005
                    playAnimation(2, animationNames.get(4), false)
                }

                SET_SLOW_WALK -> {        // 1006
                    // Slow walk scales speed to 0.6 and updates a running walk/default entry at
                    // once, then hands over to state 3, so the mode never stays 1006.
                    speedMul = 0.6f
                    if (trackAnims[0] == "walk/default") {
                        val e: SpineTrackEntry? = tracks.get(0)
                        if (e != null) {
                            e.setTimeScale(walkAnimSpeed * speedMul)
                        }

                    }

                    setState(3)
                }

                else -> {}
            }
        }
    }

    companion object {
        private const val TURN = 1000
        private const val WALK_STEP1 = 1002
        private const val WALK_STEP2 = 1003
        private const val WALK_PASTURE_STOP = 1005
        private const val SET_SLOW_WALK = 1006

        /**
         * Seconds range for tail delays; updateTimers adds only whole seconds to its start, giving
         * 8 to 11.
         */
        private val DEFAULT_SIZE: ClosedFloatingPointRange<Float> = 8.0f..12.0f
    }

    /**
     * delay is in seconds and timestamp in Platform.now() milliseconds; a timestamp of 0 means
     * stopped.
     */
    class CowCooldown(var delay: Float, var timestamp: Long)

    /**
     * Cast on every access, so it throws if the landscape is not a HouseLandscape.
     */
    val villageLandscape: VillageLifePart
        get() = (landscapeView.landscape as HouseLandscape).life

}
