/*
 * Drives a village dog's Spine animation and movement as a mode machine: update advances the
 * active mode each frame, setState enters a mode and starts its animation, and playAnimation
 * layers tail and head animations on tracks 1 and 2 whenever the body track 0 changes.
 * handleFetchEvent turns the fetch event names subscribed in onEnable into queued command
 * sequences. Those sequences run through modes such as jump, takeStick and putStick, which move
 * the stick actor of the current fetch scene and fade the dog's own stick slot. The flags
 * fetchActive, holdingStick, headAllowed and stickProgress carry state between these paths.
 */
package app.dog

import app.landscape2.HouseLandscape
import app.landscape2.VillageLifePart
import app.landscape2.WalkingActor
import color.ColorTransforms
import events.EventBus
import geom.Vector2
import geom.Vector3
import grandpa.DogFetchScene
import grandpa.VillageHorseBehavior
import landscape.actor.SpineLandscapeActor
import math.MathUtils
import rs.lib.mp.event.Signal
import rs.lib.mp.spine.SpineTrackEntry
import random.RandomGenerator
import util.RandomIndex
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

abstract class DogBehavior(actor: SpineLandscapeActor) : WalkingActor("dog", actor), EventBus.EventListener {

    companion object {
        /**
         * Below 1000, so setState hands this mode to the base class; update re-enters it through
         * super.setState each frame.
         */
        private const val moveState = 3
        /**
         * Every mode from here on is 1000 or more, which is how setState tells the dog's own modes
         * from the base ones.
         */
        private const val turnInPlace = 1000
        private const val stopRunningCmd = 1005
        private const val startRunningCmd = 1006
        private const val jump = 1007
        private const val peeing = 1008
        private const val seat = 1009
        private const val scratching = 1010
        private const val getup = 1011
        private const val friends = 1014
        private const val digs1 = 1015
        private const val digs2 = 1016
        private const val howls = 1017
        private const val liedDown = 1018
        private const val walkingOnLegs = 1019
        private const val barks = 1022
        private const val shakes = 1023
        private const val sniff = 1024
        private const val putStick = 1027
        private const val takeStick = 1028
        private const val turnWalk2Run = 1029
        private const val waitTail = 1030
        private const val waitHead = 1031
        private const val allowHead = 1032
        /**
         * Has no entry in modeName, so its name comes from the base class.
         */
        private const val sosiskaEvent = 1033
        private const val runToOffScreen = 1034
        private const val runFromOffScreen = 1035
        private const val petCmd = 1036
    }

    /**
     * Set by dog_fetch_start and cleared by dog_fetch_finish; while true the tail is always the
     * happy one and the head picks from the fetch set.
     */
    var fetchActive = false
        private set

    /**
     * Dispatched once each time a held stick is caught, in the dog_fetch_catch branch.
     */
    val eventDispatcher = Signal()
    /**
     * Set to the dog's world position when the jump mode starts.
     */
    protected var jumpStart = Vector2(0f)
    /**
     * Picks one of two opening sequences in dog_fetch_go_to_initial.
     */
    private val chance = RandomIndex(1)

    /**
     * Switched by the allowHead mode; when false, walking stops the head track instead of starting
     * a head animation.
     */
    private var headAllowed = true

    /**
     * Read by index throughout the class (speeds, transitions, setState, the walk set), so
     * reordering this list changes which animation each of those places uses.
     */
    private val animNames = arrayOf(
        "jump/default",
        "jump/default_head_jump",
        "idle/head_stick_up",
        "idle/sniffing",
        "idle/scratching_behind_the_ear",
        "idle/barks",
        "idle/shakes_off",
        "idle/seat_start",
        "idle/lie_down",
        "idle/digs_active",
        "idle/digs",
        "idle/howls",
        "idle/be_friends",
        "idle/getting_up",
        "idle/eat_sausage"
    )

    private var sausageVisible = true

    /**
     * Speed follows the animation on body track 0; with no entry or no name it is 0.
     */
    override fun getCurrentSpeed(): Float {
            val entry = spine.state.getCurrent(0) ?: return 0f
            val animName = entry.getAnimationName() ?: return 0f
            return when (animName) {
                animNames[6] -> {
                    // Shaking stands still until 82% of the clip, e.g. track time 0.9 of duration
                    // 1.0 gives 0.9 > 0.82 and so the walk speed.
                    if (entry.getTrackTime() / entry.getTrackDuration() > 0.82f) walkAnimSpeedValue else 0f
                }

                "run/end" -> walkAnimSpeedValue
                // Sniffing walks at 80% of the walk speed.
                animNames[3] -> walkAnimSpeedValue * 0.8f
                "walk/stay" -> 0f

                // During the first 0.36363637 of the jump clip the dog moves at run speed,
                // afterwards at walk speed, both scaled by track 0's time scale; e.g. at fraction
                // 0.2 with time scale 1 this is 220.
                animNames[0] -> { // jump start
                    val trackTime = entry.getTrackTime() / entry.getTrackDuration()
                    // Throws IllegalStateException if tracks holds no entry 0, even though the
                    // Spine state has one.
                    val track0 = checkNotNull(tracks[0])
                    val timeScale = track0.timeScale
                    (if (trackTime < 0.36363637f) runSpeed else walkAnimSpeedValue) * timeScale
                }

                "entrance_script/start_run", "entrance_script/run", "entrance_script/end_run", "entrance_script/walking" -> 40f
                "entrance_script/turn_walking_start" -> { 40f * (1f - entry.getTrackTime() / entry.getTrackDuration()) }
                else -> { super.getCurrentSpeed() }
            }
        }

    /**
     * Set on entering takeStick or jump, cleared on every dog mode change in setState and by a
     * catch.
     */
    private var holdingStick = false
    /**
     * While settleTime is above 0, update eases worldZ toward settleZ at a rate of 3 per second.
     */
    private var settleTime = 0f
    private var settleZ = 0f
    /**
     * Fourth value of the stick slot's color transform; above 0.5 the head plays the stick-holding
     * animation.
     */
    private var stickProgress = 0f
    protected fun setSettleZ(value: Float) { settleZ = value }
    protected fun setSettleTime(value: Float) { settleTime = value }
    /**
     * Movement tuning for the base walking actor; runSpeed 220 is also what getCurrentSpeed
     * returns early in a jump.
     */
    init {
        setDirectionMode(2)
        setTurnRadius(1f)
        walkAnimSpeed = 100f
        runSpeed = 220f
        setTurnAngleStart(1f)
        setTurnAngleEnd(1f)
        setTurnDecel(1f)
        setTurnDurationValue(2f)
    }

    /**
     * Null unless the main actor's script is a VillageHorseBehavior whose current action is a
     * DogFetchScene, so every stick and pet operation needs that scene running.
     */
    private val fetchScene: DogFetchScene?
        get() {
            val script = villageLandscape.getMainActor().script
            val horse = (script as? VillageHorseBehavior) ?: return null
            return (horse.currentAction as? DogFetchScene)
        }

    private val stickActor: SpineLandscapeActor?
        get() = fetchScene?.getStickActor()

    /**
     * Sets the sausage slot's brightness transform to 1 or 0.
     */
    private fun applySausageVisible(value: Boolean) {
        sausageVisible = value
        spine.setSlotColorTransform("Dog_profile-sausage_1", ColorTransforms.brightness(if (value) 1f else 0f))
    }

    /**
     * Passes stickProgress as the fourth of eight transform values, with the first three at 1 and
     * the rest at 0.
     */
    private fun applyStickProgress(value: Float) {
        stickProgress = value
        spine.setSlotColorTransform("Stick-stick", floatArrayOf(1f, 1f, 1f, stickProgress, 0f, 0f, 0f, 0f))
    }

    /**
     * Only a change of body track 0 triggers the overlay logic; the overlay calls below go to
     * tracks 1 and 2 and so return early at the next check.
     */
    override fun playAnimation(trackIndex: Int, animName: String, loop: Boolean, resetOnOverlap: Boolean, force: Boolean, easeValue: Float): SpineTrackEntry? {
        val oldTrack = tracks[0]
        val result = super.playAnimation(trackIndex, animName, loop, resetOnOverlap, force, easeValue)
        // Returning here when track 0 kept its entry means replaying the same body animation
        // leaves the tail and head running.
        if (trackIndex != 0 || oldTrack == tracks[0]) {
            return result
        }
        // The second value is the tail's time scale: 1 during fetch, otherwise a random pick among
        // three tails, the happy one slowed to between 0.4 and 0.6.
        val bodyAnim = if (fetchActive) {
            Pair("idle/tail_happy", 1f)
        } else {
            listOf(
                Pair("idle/tail_1", 1f),
                Pair("idle/tail_2", 1f),
                Pair("idle/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
            ).random()
        }
        // The second value is the loop flag: only the stick-holding head loops, and it wins
        // whenever the stick is more than half shown.
        val headAnim = if (stickProgress > 0.5f) {
            Pair("idle/head_stick", true)
        } else if (fetchActive) {
            listOf(
                "idle/head_2" to false,
                "idle/head_barks" to false,
                "idle/head_breath" to false
            ).random()
        } else if (moveMode == "walk") {
            listOf(
                "$moveMode/default_head" to false,
                "idle/head_1" to false,
                "idle/head_2" to false,
                "idle/head_3" to false,
                "idle/head_4" to false,
                "idle/head_5" to false,
                "idle/head_back_7" to false,
                "idle/head_back_8" to false,
                "idle/head_barks" to false,
                "walk/default_sniff_short" to false,
                "walk/default_sniff_short2" to false
            ).random()
        } else {
            listOf(
                "$moveMode/default_head" to false,
                "idle/head_barks" to false
            ).random()
        }
        // On the basic walk, run and stay loops both overlays play, the head only while
        // headAllowed.
        if (setOf("walk/default", "run/default", "walk/stay").contains(trackAnims[0])) {
            playAnimation(1, bodyAnim.first, true, false, force)
            if (headAllowed) playAnimation(2, headAnim.first, headAnim.second, false) else stopAnimation(2, 0.1f)
            // Set after the tail starts so the scale applies to the new tail entry.
            tracks[1]?.setTimeScale(bodyAnim.second)
        } else if (setOf("run/start", "run/end").contains(trackAnims[0])) {
            // Run start and end keep only the stick-holding head; otherwise the overlays are left
            // as they are.
            if (stickProgress > 0.5f) playAnimation(2, headAnim.first, headAnim.second, false)
        } else if (trackAnims[0].startsWith("idle/")) {
            // Idle clips keep a tail but fade the head out over 0.3 s.
            playAnimation(1, bodyAnim.first, true, false, force)
            stopAnimation(2, 0.3f)
            tracks[1]?.setTimeScale(bodyAnim.second)
        } else if (trackAnims[0] == animNames[0]) {
            stopAnimation(1, 0.2f)
            playAnimation(2, animNames[1], false, false)
        } else if (trackAnims[0].startsWith("walk/turn")) {
            stopAnimation(1, 0.35f)
            stopAnimation(2)
        } else if (trackAnims[0] == "run/turn") {
            stopAnimation(1)
            stopAnimation(2)
        } else {
            stopAnimation(2)
        }
        return result
    }

    /**
     * The first matching rule wins, so order matters: e.g. idle/seat into jump/default hits the
     * 0.5 rule before the general idle-to-jump 0.3 rule, and any entrance_script clip or clip
     * containing /turn always cuts with 0.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return if (cur.startsWith("entrance_script/")) 0f else if (cur.contains("/turn") || cur == "walk/turn_walk_run_walk") 0f else if (cur == "walk/stay" && next.startsWith("walk/turn")) 0.3f else if (cur == "walk/default" && next.startsWith("walk/turn")) 0.1f else if (cur == "run/default" && next == "run/turn") 0.1f else if (cur.startsWith("idle/") && next == "walk/turn_walk_run_walk") 0f else if (cur == "run/start" && next == "run/default") 0.2f else if (cur == "run/default" && next == "run/end") 0.25f else if (cur == "run/end" && next == "walk/stay") 0.25f else if (cur == "run/default" && next == "walk/default") 0.25f else if (cur == "walk/default" && next.startsWith("walk/stay")) 0.3f else if (cur == "walk/stay" && next.startsWith("walk/default")) 0.6f else if (cur == animNames[3] && next == "walk/default") 0.1f else if (cur == animNames[1] && next == "idle/head_stick") 0.2f else if (next == animNames[1]) 0.3f else if (next == animNames[14]) 0f else if (cur == "idle/seat" && next == animNames[0]) 0.5f else if (cur.startsWith("idle/") && next == animNames[0]) 0.3f else if (cur.startsWith("idle/") && next == "run/start") 0.3f else if (cur.startsWith("idle/") && next == "walk/default") 0.7f else if (cur == animNames[0] && next == "run/end") 0.2f else if (next.startsWith("idle/head_stick")) 0f else if (next.startsWith("idle/tail_") || next.startsWith("idle/head_")) 0.5f else super.getTransitionDuration(cur, next)
    }

    /**
     * Modes not listed, including moveState and sosiskaEvent, take the base class's name.
     */
    override fun modeName(mode: Int): String = when (mode) {
        turnInPlace -> "TURN"
        stopRunningCmd -> "STOP_RUN"
        startRunningCmd -> "START_RUN"
        jump -> "JUMP"
        peeing -> "PEEING"
        seat -> "SIT"
        scratching -> "SCRATCHING"
        getup -> "GETUP"
        friends -> "FRIENDS"
        digs1 -> "DIGS1"
        digs2 -> "DIGS2"
        howls -> "HOWLS"
        liedDown -> "LIE_DOWN"
        walkingOnLegs -> "WALKING_ON_LEGS"
        barks -> "BARKS"
        shakes -> "SHAKES"
        sniff -> "SNIFF"
        putStick -> "PUT_STICK"
        takeStick -> "TAKE_STICK"
        turnWalk2Run -> "TURN_WALK2RUN"
        waitTail -> "WAIT_TAIL"
        waitHead -> "WAIT_HEAD"
        allowHead -> "ALLOW_HEAD"
        runToOffScreen -> "RUN_TO_OFFSCREEN"
        runFromOffScreen -> "RUN_FROM_OFFSCREEN"
        petCmd -> "PET"
        else -> super.modeName(mode)
    }
    /**
     * Starts without the stick: the stick skeleton is detached here and attached again by
     * dog_fetch_start.
     */
    override fun onInit() {
        super.onInit()
        timeline.addListener(this)
        detachSkeleton("stick", "Stick-stick")
        val scene = fetchScene
        // Only ends the scene when fetch is already active and the horse is running a fetch scene.
        if (fetchActive && scene != null) {
            scene.setEnding(true)
        }
    }

    override fun onEnable() {
        // The dog starts hidden and without the sausage before the base enable runs; the actor,
        // hidden until the first entrance, shows from now on, and its alpha hides the dog.
        actor.isVisible = true
        spine.alpha = 0f
        applySausageVisible(false)
        // Runs after the alpha and sausage are set, so the base enable sees the hidden dog.
        super.onEnable()
        // Subscribes to the eight fetch event names that handleFetchEvent handles.
        timeline.addEventListener("dog_fetch_start", this)
        timeline.addEventListener("dog_fetch_finish", this)
        timeline.addEventListener("dog_fetch_sausage", this)
        timeline.addEventListener("dog_fetch_jump", this)
        timeline.addEventListener("dog_fetch_catch", this)
        timeline.addEventListener("dog_fetch_throwover_start", this)
        timeline.addEventListener("dog_fetch_go_to_initial", this)
        timeline.addEventListener("dog_fetch_pet", this)
        // Throws IllegalStateException unless the actor's scale is within 1e-6 of this value.
        check(abs(actor.getScale() - 0.09374999f) < 1e-6f)
    }

    /**
     * Undoes the listener registration made in onInit.
     */
    override fun doFinish() {
        super.doFinish()
        timeline.removeListener(this)
    }

    override fun update(timeMs: Long) {
        super.update(timeMs)
        // Caps the step at 0.1 s, e.g. a 250 ms frame advances only 0.1 s.
        val dt = min(timeMs * 0.001f, 0.1f)
        when (mode) {
            moveState -> super.setState(moveState, 0)
            turnInPlace, turnWalk2Run -> {
                // During fetch, an in-place turn pulls worldZ toward a per-dog spot within 3 of
                // the scene's Z, more strongly the closer the dog is in X: at 50 apart the factor
                // is 0.5, at 100 or more it is 1 and Z is left alone.
                if (mode == turnInPlace && fetchActive) {
                    val scene = fetchScene
                    if (scene != null) {
                        val dist = abs(actor.worldX - scene.actor.worldX)
                        val debugAmt = min(max(dist / 100f, 0f), 1f)
                        val neutralZ = scene.actor.worldZ + (6f * randomFactor - 3f)
                        actor.worldZ = neutralZ + (actor.worldZ - neutralZ) * debugAmt
                    }
                }
                val tr = tracks[0]
                // When the turn clip ends or is missing, the dog faces the other way, walks off at
                // a quarter of walk speed and returns to moveState.
                if (tr == null || tr.isComplete) {
                    facing = MathUtils.oppositeDirection(facing)
                    setVelocity(Vector3(walkSpeed * 0.25f * MathUtils.directionSign(facing), 0f, 0f))
                    updateDirection()
                    setState(moveState)
                }
            }
            // These modes all run their track-0 clip through the same update with no extra block.
            seat, getup, peeing, scratching, friends, digs1, digs2, howls, liedDown, walkingOnLegs, barks, shakes, sniff, stopRunningCmd, startRunningCmd -> {
                simpleStateUpdate(0, dt)
            }
            jump -> {
                // The jump's end block raises a catch, which dispatches only if the dog still
                // holds the stick.
                simpleStateUpdate(0, dt) {
                    handleFetchEvent(EventBus.Event("dog_fetch_catch", this@DogBehavior))
                }
            }
            putStick -> {
                val track = checkNotNull(tracks[2])
                // Fraction of the head clip on track 2 within its current loop, clamped to 0..1;
                // checkNotNull throws if track 2 is empty.
                val tt = min(max(track.getTrackTime() / track.getTrackDuration() % 1f, 0f), 1f)
                applyStickProgress(MathUtils.smoothStep(tt, 0.55f, 0.45f))
                val stick = stickActor
                // leave the stick lying on the ground once it has faded out of the mouth
                if (stick != null && stickProgress < 0.5f) {
                    // Places the stick by the dog using the fetch scene's offsets, one unit ahead
                    // in Z, upright and shown.
                    stick.worldX = actor.worldX + DogFetchScene.getRotationLimitMax().data[0]
                    stick.worldY = DogFetchScene.getRotationLimitMax().data[1]
                    stick.worldZ = actor.worldZ + 1f
                    stick.setRotation(0f)
                    stick.isVisible = true
                }
                // When the head clip is done the stick slot is cleared to 0.
                simpleStateUpdate(2, dt) { applyStickProgress(0f) }
            }
            takeStick -> {
                val track = tracks[2]
                val stick = stickActor
                // Needs the head clip, a held stick and a stick actor; a catch clears
                // holdingStick, so this block stops after it.
                if (track != null && holdingStick && stick != null) {
                    // pull the stick towards the dog's mouth
                    val targetX = actor.worldX + DogFetchScene.getRotationLimitMin().data[0]
                    // Exponential ease: the gap shrinks by e^-dt each frame, e.g. 100 units at dt
                    // 0.1 become about 90.5.
                    stick.worldX = targetX + (stick.worldX - targetX) * exp(-dt * 1f)
                    val targetY = actor.worldY + DogFetchScene.getRotationLimitMin().data[1]
                    stick.worldY = targetY + (stick.worldY - targetY) * exp(-dt * 1f)
                    stick.worldZ = actor.worldZ
                    val progress = track.getTrackTime() / track.getTrackDuration() % 1f
                    applyStickProgress(MathUtils.smoothStep(progress, 0.45f, 0.51666665f))
                    // Once the slot is fully shown the catch fires, ending this block on later
                    // frames.
                    if (stickProgress > 0.9999f) {
                        handleFetchEvent(EventBus.Event("dog_fetch_catch", this))
                    }
                }
                simpleStateUpdate(2, dt) { handleFetchEvent(EventBus.Event("dog_fetch_catch", this)) }
            }
            waitTail -> {
                // A nonzero subState is the mode that was active before the wait, set in setState.
                if (subState != 0) {
                    moveWithPredicate(dt) {
                        // Each frame takes at most 50 ms off the 300 ms wait, so it lasts at least
                        // six frames.
                        timeLeft -= min(50L, timeMs)
                        timeLeft <= 0L
                    }
                    // Returning here skips the settle easing at the end of update for this frame.
                    return
                }
                setState(moveState)
            }
            waitHead -> {
                if (subState != 0) {
                    // Waits for the sped-up head clip, then stops track 2 at once.
                    simpleStateUpdate(2, dt) {
                        stopAnimation(2, 0f)
                    }
                    return
                }
                setState(moveState)
            }
            sosiskaEvent -> {
                // When the eating clip ends the dog's sausage slot is dimmed again.
                simpleStateUpdate(0, dt) {
                    applySausageVisible(false)
                }
            }
            runToOffScreen -> {
                // Moves toward the chosen edge node using track 1's speed factor, and returns to
                // moveState within 50 units of targetX.
                updateState(1, subState, dt)
                if (canMoveX(50f)) {
                    setState(moveState)
                }
            }
            petCmd -> {
                // Throws IllegalArgumentException without a fetch scene; the target lies 65 units
                // left of the scene and 1 further in Z.
                val target = requireNotNull(fetchScene).worldPosition
                target.data[0] -= 65f
                target.data[1] += 1f
                // Eases X and Z toward that target at a rate of 2 per second while the seat clip
                // plays.
                actor.worldX = target.data[0] + (actor.worldX - target.data[0]) * exp(-dt * 2f)
                actor.worldZ = target.data[1] + (actor.worldZ - target.data[1]) * exp(-dt * 2f)
                simpleStateUpdate(0, dt)
            }
        }
        // Runs for every mode except the wait modes, which return early.
        if (settleTime > 0f) {
            settleTime -= dt
            actor.worldZ = settleZ + (actor.worldZ - settleZ) * exp(-dt * 3f)
        }
    }

    /**
     * The numeric command codes here are the base actor's; the dog's own codes are the named
     * constants.
     */
    open fun handleFetchEvent(e: EventBus.Event) {
        when (e.name) {
            "dog_fetch_start" -> {
                // Attaches the stick skeleton scaled by the scene's catch scale divided by the
                // actor's scale, with the slot starting at 0.
                attachSkeleton("Stick-stick", "Stick/stick", 0f, DogFetchScene.getCatchScale().data[1] / actor.getScale(), -20f, 0f, 0f, 0f, 0f, 0f, true, "stick")
                applyStickProgress(0f)
                applySausageVisible(false)
                // The event value must be an Int, or the cast throws ClassCastException.
                val startFlags = (e.value as Int).toUInt()
                fetchActive = true
                resetAnimation()
                // With bit 1 set the dog is placed at once 30 beyond route node 0 in Z, stopped
                // and facing 2; otherwise it runs in through queued commands.
                if ((startFlags and 1u) != 0u) {
                    val pos = routeGraph.node(0).position
                    actor.worldX = pos.data[0]
                    actor.worldZ = pos.data[1] + 30f
                    velocityValue.data[0] = 0f
                    velocityValue.data[1] = 0f
                    velocityValue.data[2] = 0f
                    clearAllTracks()
                    facing = 2
                    updateDirection()
                } else {
                    addCmd(startRunningCmd)
                    addCmd(12, 0)
                    addCmd(13, 30)
                    addCmd(15, 5)
                    addCmd(turnInPlace, 1)
                    addCmd(8)
                    addCmd(12, 0)
                    addCmd(13, 30)
                    addCmd(11, 0)
                }
                // Both paths end seated, then moveState starts running the queue.
                addCmd(seat)
                setState(moveState)
            }
            "dog_fetch_sausage" -> {
                addCmd(4, 1000)
                addCmd(12, DogFetchScene.baseAngle)
                addCmd(13, 27)
                addCmd(17, 1)
                addCmd(8)
                addCmd(11, 1)
                // The queue ends in sosiskaEvent, which shows and eats the sausage.
                addCmd(sosiskaEvent)
            }
            "dog_fetch_jump" -> {
                addCmd(4, 1500)
                addCmd(jump)
                addCmd(12, -90)
                addCmd(13, 27)
                addCmd(17, 1)
                addCmd(11, 1)
                addCmd(17, 0)
                addCmd(19, 0)
                // The same closing run (turn to -90, walk, put the stick down) ends the throw-over
                // sequence below.
                addCmd(putStick, 0)
            }
            "dog_fetch_catch" -> {
                // Only the first catch per hold counts; it reports, releases, and shows the stick
                // fully.
                if (holdingStick) {
                    eventDispatcher.dispatch()
                    holdingStick = false
                    applyStickProgress(1f)
                }
            }
            "dog_fetch_throwover_start" -> {
                // The event value must be an Int; its negation is the angle the dog turns to
                // before taking the stick.
                addCmd(4, 750)
                addCmd(allowHead, 0)
                addCmd(waitTail, 0)
                addCmd(waitHead, 0)
                addCmd(turnWalk2Run, 0)
                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(11, 23)
                addCmd(stopRunningCmd, 0)
                addCmd(12, -(e.value as Int))
                addCmd(13, 30)
                addCmd(11, 5)
                addCmd(takeStick)
                addCmd(allowHead, 1)
                addCmd(turnWalk2Run, 1)
                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(11, 23)
                addCmd(12, -90)
                addCmd(13, 27)
                addCmd(17, 1)
                addCmd(11, 1)
                addCmd(17, 0)
                addCmd(19, 0)
                addCmd(putStick, 0)
            }
            "dog_fetch_go_to_initial" -> {
                // Head overlays stay off for the whole return and are allowed again only by the
                // last command.
                addCmd(allowHead, 0)
                // Picks between walking, waiting and turning in place before running, and a
                // walk-to-run turn straight away.
                if (chance.next()) {
                    addCmd(12, 0)
                    addCmd(13, 27)
                    addCmd(11, 1)
                    addCmd(waitTail)
                    addCmd(waitHead)
                    addCmd(turnInPlace, 0)
                    addCmd(startRunningCmd)
                } else {
                    addCmd(waitTail, 0)
                    addCmd(waitHead, 0)
                    addCmd(turnWalk2Run, 0)
                }
                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(11, 5)
                addCmd(waitTail, 0)
                addCmd(waitHead, 0)
                addCmd(turnInPlace, 1)
                addCmd(stopRunningCmd, 0)
                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(11, 0)
                addCmd(seat, 0)
                addCmd(allowHead, 1)
            }
            "dog_fetch_finish" -> {
                // The stick skeleton is detached even when no fetch is active; the rest runs only
                // to end an active fetch.
                detachSkeleton("stick", "Stick-stick")
                if (!fetchActive) return
                fetchActive = false
                applyStickProgress(0f)
                resetAnimation()
            }
            "dog_fetch_pet" -> {
                // The head is disallowed around petCmd and allowed again after it.
                addCmd(allowHead, 0)
                addCmd(petCmd)
                addCmd(allowHead, 1)
            }
        }
    }
    override fun setState(mode: Int, subState2: Int) {
        // Base modes bypass all dog handling, including the holdingStick reset.
        if (mode < 1000) {
            super.setState(mode, subState2)
            return
        }
        val oldMode = this@DogBehavior.mode
        this@DogBehavior.mode = mode
        this@DogBehavior.subState = subState2
        // Cleared on every dog mode change, so only jump and takeStick, which set it again, keep a
        // held stick.
        holdingStick = false
        when (this@DogBehavior.mode) {
            seat -> playAnimation(0, animNames[7], false, true)
            scratching -> {
                playSound("village_dog_scratching")
                playAnimation(0, animNames[4], false, true)
            }
            getup -> {
                velocityValue.data[0] = 0f
                velocityValue.data[1] = 0f
                velocityValue.data[2] = 0f
                playAnimation(0, animNames[13], false, true)
            }
            peeing -> {
                playAnimation(0, "idle/peeing", false, true)
            }
            friends -> {
                velocityValue.data[0] = 0f
                velocityValue.data[1] = 0f
                velocityValue.data[2] = 0f
                playAnimation(0, animNames[12], false, true)
            }
            digs1 -> {
                playAnimation(0, animNames[10], false, true)
            }
            digs2 -> {
                playAnimation(0, animNames[9], false, true)
            }
            howls -> {
                velocityValue.data[0] = 0f
                velocityValue.data[1] = 0f
                velocityValue.data[2] = 0f
                playSound("village_dog_howl")
                playAnimation(0, animNames[11], false, true)
                // Dispatches dog_bark on the timeline so other listeners learn of the howl.
                timeline.dispatch(EventBus.Event("dog_bark", this))
            }
            liedDown -> {
                velocityValue.data[0] = 0f
                velocityValue.data[1] = 0f
                velocityValue.data[2] = 0f
                playAnimation(0, animNames[8], false, true)
            }
            walkingOnLegs -> {
                playAnimation(0, "idle/walking_on_hind_legs", false, true)
            }
            barks -> {
                playAnimation(0, animNames[5], false, true)
                timeline.dispatch(EventBus.Event("dog_bark", this))
            }
            shakes -> {
                playAnimation(0, animNames[6], false, true)
            }
            sniff -> {
                playAnimation(0, animNames[3], false, true)
            }
            turnInPlace -> {
                // subState2 names the wanted side: a direction sign of -1 gives 0 and 1 gives 1,
                // so if the dog already faces that side it skips straight to moveState.
                if (subState2 == (MathUtils.directionSign(facing) + 1) / 2) {
                    setState(moveState)
                } else {
                    playAnimation(0, "$moveMode/turn", false)
                }
            }
            turnWalk2Run -> {
                if (subState2 == (MathUtils.directionSign(facing) + 1) / 2) {
                    setState(moveState)
                } else {
                    // Switches to running before the combined walk-run turn clip starts.
                    startRunning()
                    playAnimation(0, "walk/turn_walk_run_walk", false)
                }
            }
            startRunningCmd -> {
                startRunning()
                playAnimation(0, "run/start", false, false)
            }
            stopRunningCmd -> {
                startWalking()
                playAnimation(0, "run/end", false, true)
            }
            putStick -> {
                // The body stands while the head lowers the stick on track 2, which update
                // requires to be present.
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, "idle/head_stick_down", false, false)
            }
            takeStick -> {
                holdingStick = true
                playAnimation(0, "walk/stay", false, false)
                // The head raises the stick on track 2, whose time drives the pull toward the
                // mouth in update.
                playAnimation(2, animNames[2], false, false)
            }
            jump -> {
                playAnimation(0, animNames[0], false, true)
                applyStickProgress(0f)
                jumpStart = worldPosition
                holdingStick = true
            }
            waitTail -> {
                timeLeft = 300L
                stopAnimation(1, timeLeft * 0.001f)
                // Storing the previous mode makes subState nonzero, which keeps update in the wait
                // branch.
                subState = oldMode
            }
            waitHead -> {
                val track = tracks[2]
                // An unfinished head clip plays three times faster and update waits for it;
                // otherwise the head stops and the mode ends at once.
                if (track != null && !track.isComplete) {
                    tracks[2]?.setTimeScale(3f)
                    subState = oldMode
                } else {
                    stopAnimation(2, 0f)
                    setState(moveState)
                }
            }
            allowHead -> {
                headAllowed = if (subState2 == 0) false else true
                setState(moveState)
            }
            // Hides the scene's sausage and shows the dog's own, which update dims when the eating
            // clip ends.
            sosiskaEvent -> {
                fetchScene?.getSosiskaActor()?.setVisible(false)
                applySausageVisible(true)
                velocityValue.data[0] = 0f
                velocityValue.data[1] = 0f
                velocityValue.data[2] = 0f
                playAnimation(0, animNames[14], false, false)
            }
            runToOffScreen -> {
                // A Z above 450 leaves through the first left-edge node, otherwise through the
                // first right-edge node.
                val gateIndex = if (actor.worldZ > 450f) villageLandscape.getLeftEdge().first() else villageLandscape.getRightEdge().first()
                subState = gateIndex
                startRunning()
                setSkipTurn(false)
                setOffsetPos(Vector2(0f))
                // Without a moving animation the mode ends at once.
                if (!chooseWalkAnim(subState)) {
                    setState(moveState)
                }
            }
            runFromOffScreen -> {
                // subState is the route node the dog enters from; it starts at the node's Z and at
                // least 50 left of it.
                val p = routeGraph.node(subState).position
                val offs = Vector2(0f, 0f)
                actor.worldZ = p.data[1]
                actor.screenX = rootSprite.globalToLocal(offs).data[0]
                actor.worldX = actor.worldX - 50f
                actor.worldX = min(actor.worldX, p.data[0] - 50f)
                facing = 2
                updateDirection(false)
                velocityValue.data[0] = walkAnimSpeedValue * MathUtils.directionSign(facing)
                velocityValue.data[2] = 0f
                startWalking()
                // Queues command 1 with the entry node ahead of anything else, then hands over to
                // moveState.
                prependCmd(1, subState)
                setState(moveState)
            }
            petCmd -> {
                playAnimation(0, "walk/end", false)
                playAnimation(0, animNames[7], false, true)
            }
        }
    }

    override fun getSpeedFactor(track: Int, animName: String): Float = when (animName) {
        "walk/default" -> 0.56f
        animNames[0], animNames[1] -> 1f
        else -> super.getSpeedFactor(track, animName)
    }

    /**
     * The idle clips from index 3 to 13 count as walking animations too.
     */
    override fun getWalkSet(): Set<String> = super.getWalkSet() + setOf(
        animNames[3],
        animNames[4],
        animNames[5],
        animNames[6],
        animNames[7],
        animNames[8],
        animNames[9],
        animNames[10],
        animNames[11],
        animNames[12],
        animNames[13]
    )

    /** The living part of the village the dog belongs to. */
    @get:JvmName("villageLife")
    val villageLandscape: VillageLifePart
        get() = (landscapeView.landscape as HouseLandscape).life

    fun getVillageLandscape(): VillageLifePart = villageLandscape

    /** The village's event bus, on which the characters tell each other what they do. */
    @get:JvmName("timelineBus")
    val timeline: EventBus
        get() = villageLandscape.timeline

    fun getTimeline(): EventBus = timeline

    /**
     * Runs after the property initializers above it, so the route graph comes from the village
     * once the actor is set up.
     */
    init {
        routeGraph = villageLandscape.navGraph
    }

    /** This dog's own 0..1, spreading where dogs settle. */
    private val randomFactor = Random.nextFloat()

    /** Ms left of a timed wait. */
    private var timeLeft = 0L

    /**
     * When true, chooseWalkAnim keeps the current facing.
     */
    private var skipTurn = false
    private var offsetPos = Vector2(0f)

    private fun setSkipTurn(value: Boolean) {
        skipTurn = value
    }

    /** Where the dog stands off a route node it walks to. */
    private fun setOffsetPos(value: Vector2) {
        offsetPos = value
    }

    /** Starts moving to route node [node]; false when the skeleton has no moving animation. */
    private fun chooseWalkAnim(node: Int): Boolean {
        // Sets targetX, which canMoveX compares against.
        targetX = routeGraph.node(node).position.x + offsetPos.x
        val dx = targetX - actor.worldX
        // Turns only when the target is more than 0.5 away on the side the dog is not facing.
        if (!skipTurn && abs(dx) > 0.5f && MathUtils.directionFromSign(dx) != facing) {
            facing = MathUtils.directionFromSign(dx)
            updateDirection()
        }
        // False when playAnimation returns no entry.
        return playAnimation(0, "$moveMode/default", true) != null
    }

    /** Moves toward route node [node] for [dt] seconds at the speed the body track gives. */
    private fun updateState(trackIndex: Int, node: Int, dt: Float) {
        val dx = routeGraph.node(node).position.x + offsetPos.x - actor.worldX
        // The step never passes the node: e.g. 10 away at speed 220, factor 1 and dt 0.1 moves 10,
        // not 22.
        val step = min(abs(dx), getCurrentSpeed() * getSpeedFactor(trackIndex, trackAnims[trackIndex]) * dt)
        actor.worldX += if (dx < 0f) -step else step
    }

    /** Whether the dog is within [margin] of where it walks to. */
    private fun canMoveX(margin: Float): Boolean = abs(targetX - actor.worldX) <= margin

    /** Drops the overlays and plays the body's walk from its start. */
    private fun resetAnimation() {
        // Clears the pose and forces the walk loop, which through playAnimation also picks new
        // tail and head overlays.
        clearPose()
        playAnimation(0, "$moveMode/default", true, false, true)
    }

    val isFetchActive: Boolean
        get() = fetchActive

    /**
     * Created on first use, from lazyRandom.
     */
    protected val rnd: RandomGenerator by lazy { RandomGenerator(lazyRandom) }

    /** Drops the queued commands, for a scene to queue its own. */
    protected fun queueCommandDefault() {
        clearCommands()
    }

    /** Hands the dog to a scripted scene: no planned walk is left in the queue. */
    protected fun setControlled() {
        clearCommands()
    }
}
