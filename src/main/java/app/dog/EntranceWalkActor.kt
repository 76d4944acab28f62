/*
 * Runs a scripted entrance and then a random wander for a landscape actor, driven by a queue of
 * numbered commands. onEnable queues a different opening for each variant. setState handles modes
 * 2000 to 2004 itself by placing the actor, chaining entrance_script clips and summing their
 * lengths into totalDuration. update then moves the actor each frame for those modes until the
 * clip or the normalized time ends. Once the queue drains, refillCommands builds a wander over
 * random waypoints via pickNextStep and ends at an exit node. Timeline events can replace the
 * queue, and eventPlaying makes the next refill play a closing sequence instead of wandering.
 */
package app.dog

import random.RandomGenerator
import kotlin.random.nextInt

import util.WeightedPicker

import landscape.actor.SpineLandscapeActor

import kotlin.math.abs
import kotlin.math.pow

import geom.Vector2
import geom.Vector3

import events.EventBus

import app.grandma.GrandmaBench
import app.grandma.GrandmaCoffee
import app.grandma.GrandmaController

import rs.lib.mp.gl.actor.Actor2dScript

import grandpa.VillageHorseBehavior
import grandpa.GrandpaBenchActor
import grandpa.GrandpaCoffeeActivity

import core.DebugFlags
import core.Log
import math.MathUtils

/**
 * Scripted entrance of an actor: it runs in, turns and then wanders between waypoints.
 * The variant selects the starting position and the route.
 */
class EntranceWalkActor(actor: SpineLandscapeActor, val variant: Int) : DogBehavior(actor) {

    /**
     * Sum of the durations of all clips chained since the last reset in setState; it is the
     * denominator of the 0..1 progress computed in update.
     */
    private var totalDuration = 0f

    /**
     * Seconds accumulated by update in modes 2001, 2002 and 2004; it is reset together with
     * totalDuration.
     */
    private var elapsedTime2 = 0f

    /**
     * Only variant 4 sets this. It switches the waypoint list and the exit path used by
     * refillCommands.
     */
    private var mirrored = false

    /**
     * Set after a music_play or appear sequence is queued. It blocks further such events, and it
     * makes the next refillCommands queue the closing 1034 and 1035(21) pair instead of a wander.
     */
    private var eventPlaying = false

    /**
     * World X/Z target of the mode 2000 run, also used to derive the entrance ground velocity.
     */
    private val leftPoint = Vector2(-407.81247f, 410f)

    /**
     * World X/Z target of the mode 2003 run, the counterpart of leftPoint.
     */
    private val rightPoint = Vector2(240.62498f, 410f)

    /**
     * Plays the clip on track 0 and adds its duration to totalDuration; a null entry adds nothing.
     * Several calls in a row therefore give the length of the whole chain.
     */
    private fun playTrackTimed(name: String) {
        val entry = playAnimation(0, name, false, true)
        val dur = entry?.trackDuration ?: 0f
        totalDuration += dur
    }

    /**
     * Route graph node ids; pickNextStep and refillCommands work with indices into this list.
     * Index 4 unmirrored is node 21, and index 0 mirrored is node 15.
     */
    private fun getWaypoints(): Array<Int> = if (mirrored) {
        arrayOf(15, 11, 29, 30, 31)
    } else {
        arrayOf(5, 0, 23, 1, 21)
    }

    /**
     * Picks the next waypoint index and queues a random idle action on the way.
     * Returns the new index and the new direction.
     */
    private fun pickNextStep(current: Int, direction: Int, rnd: RandomGenerator): Pair<Int, Int> {
        // Rejection sampling. Direction 2 keeps drawing until it gets a higher index, and
        // direction 1 until it gets a lower one, but only while such an index exists. Otherwise
        // any index other than current is accepted. Example: current 4 with direction 2 falls to
        // the last branch and yields one of 0 to 3.
        val next = when {
            direction == 2 && current < this.getWaypoints().size - 1 -> {
                var n = current; while (n <= current) n = rnd.nextInt(this.getWaypoints().size); n
            }

            direction == 1 && current > 0 -> {
                var n = current; while (n >= current) n = rnd.nextInt(this.getWaypoints().size); n
            }

            else -> {
                var n = current; while (n == current) n = rnd.nextInt(this.getWaypoints().size); n
            }
        }

        // next never equals current, so the direction is always defined. A reversal queues 1030
        // and 1031, then 1000 with an argument derived from directionSign.
        val newDir = if (next > current) 2 else 1
        if (newDir != direction) {
            queueCommand(1030)
            queueCommand(1031)
            addCmd(1000, (MathUtils.directionSign(newDir) + 1) / 2)
        }

        // The weights total 9.75, so action 0 (no idle) carries 2 of 9.75 and actions 4 and 5
        // carry 0.5 each.
        val idleAction = WeightedPicker(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),
                Pair(0.5f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(1.5f, 8)
            )
        ).pick()
        // The waits below draw from the global RandomGenerator, not from the rnd passed in.
        val waitRange = 10000..30000
        // Every idle action other than 0 starts with 1031. It is queued before the move command at
        // the end, so the actor idles at its current spot before walking on.
        when (idleAction) {
            0 -> {}

            1 -> {
                queueCommand(1031)
                addCmd(1009, 0)
                addCmd(4, RandomGenerator.nextInt(waitRange))
                addCmd(1010, 0)
                addCmd(4, RandomGenerator.nextInt(waitRange))
            }

            2 -> {
                queueCommand(1031)
                addCmd(1009, 0)
                addCmd(4, RandomGenerator.nextInt(waitRange))
                addCmd(1018, 0)
                addCmd(4, RandomGenerator.nextInt(waitRange))
            }

            3 -> {
                queueCommand(1031)
                // Queues 1015, 1016, or both in that order, each with probability one in three.
                when (rnd.nextInt(3)) {
                    0 -> addCmd(1015, 0)
                    1 -> addCmd(1016, 0)
                    2 -> {
                        addCmd(1015, 0)
                        addCmd(1016, 0)
                    }
                }
            }

            4 -> {
                queueCommand(1031)
                addCmd(1009, 0)
                addCmd(4, RandomGenerator.nextInt(waitRange))
                addCmd(1017, 0)
                addCmd(4, RandomGenerator.nextInt(waitRange))
            }

            5 -> {
                queueCommand(1031)
                addCmd(1022, 0)
            }

            6 -> {
                queueCommand(1031)
                queueCommand(1024)
            }

            7 -> {
                queueCommand(1031)
                addCmd(1023, 0)
            }

            8 -> {
                queueCommand(1031)
                addCmd(1009, 0)
                addCmd(4, RandomGenerator.nextInt(waitRange))
            }
        }

        // Converts the index to a node id; for example, unmirrored next 2 moves to node 23.
        val nodeId = getWaypoints()[next]
        addCmd(1, nodeId)
        return Pair(next, newDir)
    }

    /**
     * While a fetch is active, the queue is left alone.
     */
    override fun refillCommands() {
        if (this.isFetchActive) return

        if (eventPlaying) {
            queueCommand(1034)
            addCmd(1035, 21)
            eventPlaying = false
            return
        }

        // Leaves run mode, which the entrance variants set, before the slower wander.
        if (getMoveMode() == "run") {
            addCmd(1005, 0)
        }
        // The wander starts at index 1 heading upward. Index 1 is node 0 unmirrored, where the
        // variant 0 jump lands, and node 11 mirrored.
        var dir = 2
        var current = 1
        // The step count comes from rnd.nextInt(5, 10), so each refill plans several waypoint hops
        // in one go.
        val nSteps = rnd.nextInt(5, 10)
        for (i in 0 until nSteps) {
            val step = this.pickNextStep(current, dir, this.rnd)
            current = step.first
            dir = step.second
        }

        // Exit path. Mirrored, the actor turns with 1000(1) if it was heading down, then queues
        // 1006 and walks to node 32. Unmirrored, it first reaches the end waypoint in its
        // direction unless already there: index 4, node 21, then node 22 when heading up, or index
        // 0, node 5, then node 24 when heading down.
        if (mirrored) {
            if (dir == 1) addCmd(1000, 1)
            addCmd(1006, 0)
            addCmd(1, 32)
        } else {
            addCmd(1006, 0)
            if (dir == 2) {
                if (current < 4) addCmd(1, this.getWaypoints()[4])
                addCmd(1, 22)
            } else {
                if (current > 0) addCmd(1, this.getWaypoints()[0])
                addCmd(1, 24)
            }
        }

        addCmd(5, 0)
    }

    /**
     * The scale check runs before and after every state change and frame, so a rescaled actor
     * fails fast. Only variants 0 to 4 queue an opening; any other value goes straight to the base
     * enable.
     */
    override fun onEnable() {
        check(abs(actor.scale - 0.09374999f) < 1.0E-6f)
        when (variant) {
            // Runs in from node 10 (2000), turns in place (2001), then jumps to node 0 (2002).
            0 -> {
                addCmd(2000, 0)
                addCmd(2001, 0)
                addCmd(2002, 0)
            }

            // Mirrored entrance: a run to rightPoint (2003), a turn, and a jump to node 23 (2004),
            // then a walk to node 5.
            1 -> {
                addCmd(2003, 0)
                addCmd(2001, 0)
                addCmd(2004, 0)
                addCmd(1, 5)
                addCmd(1000, 1)
            }

            2 -> {
                // Starts just past the right view edge. The view width is mapped to local x,
                // pushed 100 units further right, but never left of node 0's x. Depth comes from
                // node 24.
                val clip = landscapeView.landscape
                val from = Vector2(clip.viewWidth.toFloat(), 0f)
                val to = getRouteGraph().getNode(0).point()
                actor.worldZ = getRouteGraph().getNode(24).point().getData()[1]
                actor.screenX = getContainer().globalToLocal(from, from).getData()[0]
                actor.worldX = actor.worldX + 100f
                actor.worldX = Math.max(actor.worldX, to.getData()[0])
                setFacing(1)
                setControlled()
                setMoveMode("run")
                walkSpeed = runSpeed
                addCmd(1, 5)
                addCmd(1000, 1)
            }

            3 -> {
                // Starts at the left view edge pushed 100 units further left, but never right of
                // node 1's x. It then crosses to node 21 and walks back to node 5.
                val clip2 = Vector2(0f, 0f)
                val to = getRouteGraph().getNode(1).point()
                actor.worldZ = getRouteGraph().getNode(24).point().getData()[1]
                actor.screenX = getContainer().globalToLocal(clip2, clip2).getData()[0]
                actor.worldX = actor.worldX - 100f
                actor.worldX = Math.min(actor.worldX, to.getData()[0])
                setFacing(2)
                setControlled()
                setMoveMode("run")
                walkSpeed = runSpeed
                addCmd(1, getWaypoints().last())
                addCmd(1000, 0)
                addCmd(1, getWaypoints().first())
                addCmd(1000, 1)
            }

            4 -> {
                // Mirrored run-in from the right edge, kept at or right of node 11's x, with depth
                // taken from node 31.
                mirrored = true
                val clip3 = landscapeView.landscape
                val from2 = Vector2(clip3.viewWidth.toFloat(), 0f)
                val to2 = getRouteGraph().getNode(getWaypoints()[1]).point()
                actor.worldZ = getRouteGraph().getNode(getWaypoints()[4]).point().getData()[1]
                actor.screenX = getContainer().globalToLocal(from2, from2).getData()[0]
                actor.worldX = actor.worldX + 100f
                actor.worldX = Math.max(actor.worldX, to2.getData()[0])
                setFacing(1)
                setControlled()
                setMoveMode("run")
                walkSpeed = runSpeed
                addCmd(1, getWaypoints()[0])
                addCmd(1000, 1)
            }
        }

        // Commands are queued before the base enable runs. The three timeline events are then
        // delivered through onEvent.
        super.onEnable()
        timeline.addListener("beware_road", this)
        timeline.addListener("music_play", this)
        timeline.addListener("appear", this)
    }

    override fun update(dt: Long) {
        super.update(dt)
        val r: Vector2
        // dt is treated as milliseconds and capped at 0.1 s, so a 250 ms hitch advances motion as
        // if only 100 ms had passed.
        val t = Math.min(dt * 1.0E-3f, 0.1f)
        when (mode) {
            2000 -> {
                // Unit vector toward leftPoint scaled by speed times t. The run ends when track 0
                // is empty or its chained clips complete.
                r = leftPoint.sub(position).also { it.setLength(1f) }.mul(t * getCurrentSpeed())
                actor.worldX = actor.worldX + r.getData()[0]
                actor.worldZ = actor.worldZ + r.getData()[1]
                val track = getTracks()[0]
                if (track == null || track.isComplete) {
                    this.finishCommand(3)
                }
            }

            2001 -> {
                elapsedTime2 = elapsedTime2 + t
                // Normalized progress. For example, with totalDuration 2 s and a speed scale of 1,
                // s reaches 1 and the command finishes after 2 s.
                val s = Math.min(Math.max((elapsedTime2 * getSpeedScale()) / totalDuration, 0f), 1f)
                if (s >= 1f) {
                    this.finishCommand(3)
                }
            }

            2002 -> {
                elapsedTime2 = elapsedTime2 + t
                val s = Math.min(Math.max((elapsedTime2 * getSpeedScale()) / totalDuration, 0f), 1f)
                val to = this.toImageSpace2(getRouteGraph().getNode(0).point())
                val origin = jumpStart
                // The jump is interpolated in image space with x eased by s^1.9 and y by s². At s
                // = 0.5, x has covered about 0.27 and y 0.25 of the distance, which bends the
                // path.
                val x = origin.getData()[0] + (to.getData()[0] - origin.getData()[0]) * s.pow(1.9f)
                val y = origin.getData()[1] + (to.getData()[1] - origin.getData()[1]) * (s * s)
                val v = this.imageToWorld(Vector2(x, y))
                // imageToWorld returns three components; indices 0 and 2 are world X and Z.
                r = Vector2(v.getData()[0], v.getData()[2])
                actor.worldX = r.getData()[0]
                actor.worldZ = r.getData()[1]
                // On landing, the actor faces direction 2 with a velocity of 140 along x.
                if (s >= 1f) {
                    this.finishCommand(3)
                    this.setFacing(2)
                    this.setVelocity(Vector3(140f, 0f, 0f))
                }
            }

            2003 -> {
                // Same as mode 2000, but toward rightPoint.
                r = rightPoint.sub(position).also { it.setLength(1f) }.mul(t * getCurrentSpeed())
                actor.worldX = actor.worldX + r.getData()[0]
                actor.worldZ = actor.worldZ + r.getData()[1]
                val track = getTracks()[0]
                if (track == null || track.isComplete) {
                    this.finishCommand(3)
                }
            }

            2004 -> {
                elapsedTime2 = elapsedTime2 + t
                val s = Math.min(Math.max((elapsedTime2 * getSpeedScale()) / totalDuration, 0f), 1f)
                // Mirrored jump toward node 23; on landing it faces direction 1 with a velocity of
                // -140.
                val to = this.toImageSpace2(getRouteGraph().getNode(23).point())
                val origin = jumpStart
                val x = origin.getData()[0] + (to.getData()[0] - origin.getData()[0]) * s.pow(1.9f)
                val y = origin.getData()[1] + (to.getData()[1] - origin.getData()[1]) * (s * s)
                val v = this.imageToWorld(Vector2(x, y))
                r = Vector2(v.getData()[0], v.getData()[2])
                actor.worldX = r.getData()[0]
                actor.worldZ = r.getData()[1]
                if (s >= 1f) {
                    this.finishCommand(3)
                    this.setFacing(1)
                    this.setVelocity(Vector3(-140f, 0f, 0f))
                }
            }
        }

        // Same scale check as in onEnable, repeated after every frame.
        check(abs(actor.scale - 0.09374999f) < 1.0E-6f)
    }

    override fun onEvent(e: Any) {
        // Anything that is not an EventBus.Event throws on this cast.
        this.handleFetchEvent(e as EventBus.Event)
    }

    override fun handleFetchEvent(event: EventBus.Event) {
        if (this.isDebug()) {
            Log.i("===" + actor.name + ".onEvent(${event.getType()})")
        }
        // Checks the thread before the queue and position are mutated; the base handler runs
        // before the local cases.
        landscapeView.landscape.threadController.checkThread()
        super.handleFetchEvent(event)
        when (event.getType()) {
            "beware_road" -> {
                if (this.isFetchActive) return
                // Nearest point on the route through the landscape's spot indices. Positions more
                // than 20 units from it in depth are ignored.
                val step = this.getRouteGraph()
                    .route(this.getVillageLandscape().spotIndices)
                    .closestPoint(position)
                val dz = position.getData()[1] - step.getData()[1]
                val zOffset = if (dz < 0f) -20 else 20
                if (Math.abs(dz) > Math.abs(zOffset)) return
                // Snaps the actor to exactly 20 units on its own side. For example, dz -5 gives a
                // zOffset of -20 and moves z by -15.
                actor.worldZ = actor.worldZ + (zOffset - dz)
                setTurnDurationValue(2f)
                val t = this.getVillageLandscape().findCrossing(position, facing, 250f)
                // A negative result means no crossing was found within 250 units ahead along
                // facing, and nothing is queued.
                if (t < 0) return
                queueCommandDefault()
                queueCommand(1006)
                addCmd(12, 0)
                addCmd(13, zOffset)
                addCmd(11, t)
                queueCommand(1005)
                // Finishing the current command lets the freshly queued crossing sequence start at
                // once.
                this.finishCommand(3)
            }

            "music_play" -> {
                if (isFetchActive || eventPlaying) return
                queueCommandDefault()
                // Entrance modes already supply their own opening, so 1030, 1031 and 1034 are
                // queued only when none is pending. The list names 2001 twice.
                if (!hasCommandIn(listOf(2000, 2001, 2002, 2003, 2001, 2004))) {
                    queueCommand(1030)
                    queueCommand(1031)
                    queueCommand(1034)
                }
                addCmd(1035, 9)
                queueCommand(1031)
                queueCommand(1009)
                // Three rounds of 1017, each followed by a wait drawn from 2000 to 5000.
                var _i = 0
                while (_i < 3) {
                    queueCommand(1017)
                    addCmd(4, this.rnd.nextInt(2000..5000))
                    _i++
                }
                this.finishCommand(3)
                eventPlaying = true
            }

            "appear" -> {
                if (isFetchActive || eventPlaying) return
                // A null target throws here. Only grandma or grandpa is handled, and only when
                // resting on the bench or over coffee.
                val location: Actor2dScript = checkNotNull(event.target as Actor2dScript?)
                val isResting = if (location.actor == this.getVillageLandscape().grandmaActor) {
                    val grandmaScript = ((location.actor.script) as GrandmaController).currentMood
                    grandmaScript is GrandmaBench || grandmaScript is GrandmaCoffee
                } else {
                    if (location.actor != this.getVillageLandscape().grandpa) return
                    val grandpaScript = ((location.actor.script) as VillageHorseBehavior).getCurrentScript()
                    grandpaScript is GrandpaBenchActor || grandpaScript is GrandpaCoffeeActivity
                }
                if (!isResting) return

                queueCommandDefault()
                if (!hasCommandIn(listOf(2000, 2001, 2002, 2003, 2001, 2004))) {
                    queueCommand(1030)
                    queueCommand(1031)
                    queueCommand(1034)
                }
                addCmd(1035, 9)
                queueCommand(1031)
                queueCommand(1018)
                // This wait uses the global RandomGenerator rather than rnd.
                addCmd(4, RandomGenerator.nextInt(10000..30000))
                this.finishCommand(3)
                eventPlaying = true
            }
        }
    }

    override fun setState(mode: Int, subState2: Int) {
        if (this.isDebug() && DebugFlags.verbose) {
            Log.i("===" + actor.name + ".setState(${this.modeName(mode)}, ${subState2})")
        }
        // Modes below 2000 belong to the base behavior. Modes 2000 and above set mode and subState
        // directly and are never passed up.
        if (mode < 2000) {
            super.setState(mode, subState2)
            check(abs(actor.scale - 0.09374999f) < 1.0E-6f)
            return
        }
        this.mode = mode
        subState = subState2
        when (mode) {
            2000 -> {
                var pos2 = getRouteGraph().getNode(10).point()
                actor.worldX = pos2.getData()[0]
                actor.worldZ = pos2.getData()[1]
                setFacing(2)
                setControlled()
                setMoveMode("run")
                walkSpeed = runSpeed
                // The chain is start_run, four run clips, end_run, eight walking clips and
                // turn_walking_start, so totalDuration covers fifteen clips.
                spine.setAlpha(1f)
                totalDuration = 0f
                elapsedTime2 = 0f
                playTrackTimed("entrance_script/start_run")
                var _i = 0
                while (_i < 4) { playTrackTimed("entrance_script/run"); _i++ }
                playTrackTimed("entrance_script/end_run")
                var _j = 0
                while (_j < 8) { playTrackTimed("entrance_script/walking"); _j++ }
                playTrackTimed("entrance_script/turn_walking_start")
                jumpStart = this.toImageSpace2(getRouteGraph().getNode(10).point())
                val dest = this.toImageSpace2(leftPoint)
                val vel = velocityValue
                // Image-space distance divided by the real-time length of the chain. For example,
                // 300 units over a 6 s chain at a speed scale of 1.5 gives 75 per second, written
                // into velocity x and z.
                val groundVelocity = dest.sub(jumpStart).divided(totalDuration / getSpeedScale())
                vel.getData()[0] = groundVelocity.getData()[0]
                vel.getData()[2] = groundVelocity.getData()[1]
            }

            2001 -> {
                // Only the passive turn clip is timed, so mode 2001 ends when it does.
                totalDuration = 0f
                elapsedTime2 = 0f
                playTrackTimed("entrance_script/turn_walking_passive_movement")
            }

            2002 -> {
                totalDuration = 0f
                elapsedTime2 = 0f
                // The jump starts wherever the run left the actor, converted to image space.
                jumpStart = this.toImageSpace2(Vector2(actor.worldX, actor.worldZ))
                playTrackTimed("entrance_script/turn_walking_end")
                playTrackTimed("entrance_script/turn_start_run_profile")
            }

            2003 -> {
                // Starts 234.37498 units left of node 11 and uses five run loops instead of four.
                var pos3 = getRouteGraph().getNode(11).point().sub(Vector2(234.37498f, 0f))
                actor.worldX = pos3.getData()[0]
                actor.worldZ = pos3.getData()[1]
                setFacing(1)
                setControlled()
                setMoveMode("run")
                walkSpeed = runSpeed
                spine.setAlpha(1f)
                totalDuration = 0f
                elapsedTime2 = 0f
                playTrackTimed("entrance_script/start_run")
                var _k = 0
                while (_k < 5) { playTrackTimed("entrance_script/run"); _k++ }
                playTrackTimed("entrance_script/end_run")
                var _l = 0
                while (_l < 8) { playTrackTimed("entrance_script/walking"); _l++ }
                playTrackTimed("entrance_script/turn_walking_start")
                jumpStart = this.toImageSpace2(pos3)
                val target2 = this.toImageSpace2(rightPoint)
                val vel2 = velocityValue
                val groundVelocity = target2.sub(jumpStart).divided(totalDuration / getSpeedScale())
                vel2.getData()[0] = groundVelocity.getData()[0]
                vel2.getData()[2] = groundVelocity.getData()[1]
            }

            2004 -> {
                totalDuration = 0f
                elapsedTime2 = 0f
                // Mirror of mode 2002; update interpolates from here to node 23.
                jumpStart = this.toImageSpace2(Vector2(actor.worldX, actor.worldZ))
                playTrackTimed("entrance_script/turn_walking_end")
                playTrackTimed("entrance_script/turn_start_run_profile")
            }
        }

        check(abs(actor.scale - 0.09374999f) < 1.0E-6f)
    }

    companion object
}
