/*
 * Drives an abstract walking character's layered Spine animation: the body clip plays on track 0,
 * hand poses on tracks 1 and 2, random head moves on track 3 and a weighted look toward a target
 * on track 4. The playAnimation override is the hub. Each body clip it starts derives the hand
 * clips from handEnabled and handState, hooks footstep sounds and may restart the head loop that
 * headMode selects. attachItemToHand sets the hand state that later body clips read, and
 * onChangeDirection mirrors attachments and hand clips when facing flips. setState2 adds the
 * home-in, home-out and turn modes, and updateAnimation advances them each tick until they return
 * to state 3.
 */
package app.landscape2

import events.EventBus
import yo.mood.AnimationNames
import fog.applyDistanceFog
import geom.Vector2
import geom.Vector3
import landscape.actor.SpineLandscapeActor
import util.RandomUtils
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import core.DebugFlags
import core.Log
import math.MathUtils
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/** Base controller for character animation state logic. */
abstract class CharacterPoseController(
    id: String,
    actor: SpineLandscapeActor,
    /** Flag mask checked by [hasFlag]. */
    protected val flagMask: Int,
) : WalkingActor(id, actor) {
    /**
     * Set only while onChangeDirection replays the mirrored hand clips, so that
     * getTransitionDuration returns 0 and the swapped poses snap instead of blending.
     */
    private var isSwappingHands: Boolean = false

    /**
     * Starts at 0 (HAND_ITEM_CARRY) and afterwards holds the last handType given to
     * attachItemToHand, or HAND_ITEM_CENTER once a carry item is in both hands; getHandAnimation
     * picks pose names from it.
     */
    private var handState = 0
    /**
     * When true, onChangeDirection leaves attachments and hand clips on their current side.
     */
    private var isDirectionLocked = false
    /**
     * Used only for HAND_ITEM_CUSTOM_SLOT; attachItemToHand's checkNotNull throws if that type is
     * used before setAttachSlotAndBone has set these.
     */
    private var attachSlot: String? = null
    private var attachBone: String? = null

    /**
     * Countdown in the units of updateAnimation's timeDelta, read only in TARGET mode; when it
     * reaches zero or below, updateHeadLook switches back to RANDOM.
     */
    private var headVariationCounter = 0
    protected var headTarget: PhysicsActor? = null
        private set
    /**
     * JvmName renames the property getter so it does not clash on the JVM with the getSpeedScale()
     * override below. The value is also the home-in track time at which updateAnimation stops
     * pulling the actor toward route node 2.
     */
    @get:JvmName("speedScaleValue")
    protected var speedScale: Float = 1f
        private set
    /**
     * Seconds before the end of the home-out clip at which home-out counts as finished; for
     * example, a 2 s clip with 0.1 finishes at 1.9 s.
     */
    private var endOffset = 0.1f
    /**
     * Home-out track time after which updateAnimation drops the actor to groundZ minus
     * IDLE_HEIGHT_OFFSET.
     */
    private var homeInTime = 1f
    /**
     * Index 0 is the left hand and 1 the right; the hand's clip plays on track index + 1.
     */
    private val handEnabled = arrayOf(false, false)

    /** Head turn behavior. */
    enum class HeadTurnMode { NONE, RANDOM, RANDOM_FORWARD, TARGET }

    /** Current head turn mode. */
    private var headMode: HeadTurnMode = HeadTurnMode.RANDOM

    /**
     * Blend used by getTransitionDuration for head clips and for forward-head clips other than the
     * fourth.
     */
    private var blend: Float = 0.3f

    /**
     * Runs before neighbors and the second init block, so nothing here may read them.
     */
    init {
        walkSpeed = 10f
        speedMode = WalkingActor.SpeedMode.BY_ANIMATION
        applyFacing()
    }

    /** Actors kept apart from this one by [separateFromNeighbors]. */
    protected val neighbors = ArrayList<SpineLandscapeActor>()

    companion object

    /**
     * Chooses head_left or head_right at random under the head folder of the current body clip. It
     * queues an empty clip on track 3 to fade out the previous move, then the new one, and its
     * completion callback calls this again, so the loop runs until the actor is inactive or the
     * clip is missing. sideTurn is passed inverted as forceNext.
     */
    private fun playHeadAnimation(sideTurn: Boolean) {
        if (!active) return
        // Body clips without a head folder fall back to the 0-degree set.
        val trackPrefix = getHeadTrackPrefix(getTrackAnims()[0]) ?: "tracks/head2/0/"
        val anim = trackPrefix + listOf("head_left", "head_right").random()
        if (spine.state.hasAnimation(anim)) {
            // Only the folder part of the current track-3 clip is kept, as the key passed to
            // randomHeadDelay.
            val currentTransition = getTrackAnims()[3].substringBefore('/')
            spine.state.addEmptyAnimation(3, BLEND_TIME, randomHeadDelay(currentTransition))
            val entry = super.playAnimation(3, anim, false, !sideTurn, false, randomHeadDelay("head"))
            entry ?: return
            // Completion restarts the loop with sideTurn false.
            entry.runOnComplete { resumeHeadAnimation() }
        } else {
            // The warning is raised only when the prefix came from a known body clip, not from the
            // fallback.
            if (trackPrefix != "tracks/head2/0/" && !spine.state.hasAnimation(anim)) {
                Log.w("=== ${actor.name}: Head animation not found: $anim")
            }
            super.stopAnimation(HEAD_TRACK_ID, BLEND_TIME)
        }
        // The target-look track 4 is faded out in both branches, leaving head motion to track 3.
        super.stopAnimation(HEAD_LOOK_TRACK, BLEND_TIME)
    }

    private fun resumeHeadAnimation() {
        playHeadAnimation(false)
    }

    /** Play a random sequence of forward head animations, repeating on completion. */
    private fun playHandAnimation() {
        if (!active) return
        val animationNames = AnimationNames
        val animation = animationNames.forwardHeadAnimations[1]
        // The future clip is drawn uniformly from indexes 0, 2 and 3; index 3 is reached only
        // through index 2.
        val future = when (lazyRandom.nextInt(3)) {
            0 -> animationNames.forwardHeadAnimations[0]
            1 -> animationNames.forwardHeadAnimations[2]
            else -> animationNames.forwardHeadAnimations[3]
        }
        // Path back to the hub: from 0 directly, from 2 by replaying 2, from 3 through 2. A
        // current clip outside these three queues nothing before the outward path.
        val currentTrack = getTrackAnims()[3]
        if (currentTrack == animationNames.forwardHeadAnimations[0]) {
            super.playAnimation(3, animation, false, true, false, randomHeadDelay(currentTrack))
        } else if (currentTrack == animationNames.forwardHeadAnimations[2]) {
            super.playAnimation(3, currentTrack, false, true, true, randomHeadDelay(currentTrack))
            super.playAnimation(3, animation, false, true, false, 0f)
        } else if (currentTrack == animationNames.forwardHeadAnimations[3]) {
            super.playAnimation(3, currentTrack, false, true, true, randomHeadDelay(currentTrack))
            super.playAnimation(3, animationNames.forwardHeadAnimations[2], false, true, true, 0f)
            super.playAnimation(3, animation, false, true, false, 0f)
        }

        val entry: SpineTrackEntry? = if (future == animationNames.forwardHeadAnimations[0]) {
            super.playAnimation(3, future, false, true, false, randomHeadDelay(animation))
        } else if (future == animationNames.forwardHeadAnimations[2]) {
            super.playAnimation(3, future, false, true, false, randomHeadDelay(animation))
        } else if (future == animationNames.forwardHeadAnimations[3]) {
            super.playAnimation(3, animationNames.forwardHeadAnimations[2], false, true, false, randomHeadDelay(animation))
            super.playAnimation(3, future, false, true, false, 0f)
        } else {
            null
        }
        // checkNotNull throws if the last queued call returned null; otherwise completion of that
        // clip starts the next round.
        checkNotNull(entry).runOnComplete { resumeHandAnimation() }
        super.stopAnimation(HEAD_LOOK_TRACK, BLEND_TIME)
    }

    private fun resumeHandAnimation() {
        playHandAnimation()
    }

    /** Turn the head toward the head target. */
    private fun updateHeadLook(timeDelta: Int) {
        headVariationCounter -= timeDelta
        // Expiry calls setHeadVariation(RANDOM), which clears headTarget, so the return on the
        // next line follows right after a random head move is started.
        if (headVariationCounter <= 0) {
            setHeadVariation(HeadTurnMode.RANDOM)
            playHeadAnimation(true)
        }
        val target = headTarget ?: return
        val trackPrefix = getHeadTrackPrefix(getTrackAnims()[0]) ?: "tracks/head2/0/"
        val animation = getTrackAnims()[0]
        // Durations within 1e-6 of zero fall back to 30.
        val duration = getAnimationDuration(animation).takeIf { it.absoluteValue >= 1e-6f } ?: 30
        val headOrigin = toImageSpace2(position.plus(Vector2(0f, 50f)))
        val targetPoint = toImageSpace2(Vector2(target.worldX, target.worldZ))
        val headOffset = (targetPoint - headOrigin).normalize()
        headOffset.values[0] *= MathUtils.directionSign(facing)
        val angle = atan2(headOffset.values[1], headOffset.values[0])
        val value = min(max((angle * 57.29578f - duration) / 45f, -1f), 1f)
        val lookAnim = trackPrefix + arrayOf("head_left", "head_right")[if (value > 0f) 0 else 1]
        // The look clip is restarted only when the side changes; otherwise only its alpha is
        // updated.
        if (getTrackAnims()[HEAD_LOOK_TRACK] != lookAnim) {
            super.playAnimation(HEAD_LOOK_TRACK, lookAnim, false, false, false, 0f)
        }
        val lookTrack = getTracks()[HEAD_LOOK_TRACK]
        lookTrack?.alpha = value.absoluteValue
    }

    /** Set the head turning behavior and target. */
    fun setHeadVariation(type: HeadTurnMode, target: PhysicsActor? = null, timeToLastMs: Int = Int.MAX_VALUE) {
        headMode = type
        headTarget = target
        headVariationCounter = timeToLastMs
    }

    /** Finish a home-in sequence and notify subclasses. */
    private fun finishHomeIn() {
        clearPose()
        onHomeIn()
    }

    /** Called when a turn finishes. */
    private fun onTurnFinished() {
        clearPose()
        landscapeView.rootSignal.once {
            restartPoseTrack()
        }
    }

    /** Switch to state 3 through the base implementation. */
    private fun restartPoseTrack() {
        // Calls the base setState2 directly, bypassing this class's override; mode 3 is below
        // MODE_HOME_IN, so the override would forward it there anyway.
        super.setState2(3, 0)
    }

    /**
     * Body-track listener used when a hand clip must wait for a forced body clip. Any event from
     * track 0 starts the hand clip on track hand + 1 with forceNext false; the event name is
     * ignored.
     */
    private fun playVariation(hand: Int, variation: String, loop: Boolean, forceComplete: Boolean, speed: Float, state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (trackIndex == 0) {
            super.playAnimation(hand + 1, variation, loop, false, forceComplete, speed)
        }
    }

    private fun onStepEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        // Only "step" events on the body track play a sound, chosen at random from footsteps1 to
        // footsteps7.
        if (trackIndex != 0 || eventName != "step") return
        val sound = playSound("footsteps${lazyRandom.nextInt(7) + 1}.ogg")
        positionSound(sound)
    }

    /** Resolve the hand track animation for a body animation and hand index. */
    private fun getHandAnimation(animation: String, hand: Int): String {
        if (!handEnabled[hand]) return ""
        val state = handState
        val pose = when (state) {
            // Any state other than CARRY or CENTER, custom slot included, uses the lowered poses.
            HAND_ITEM_CARRY -> if (hand == 0) "hand_carry_left" else "hand_carry_right"
            HAND_ITEM_CENTER -> if (hand == 0) "hand_carry" else ""
            else -> if (hand == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        // Differs from pose only in the CARRY state, where rotation clips move the item across to
        // the other hand.
        val rotationPose = when (state) {
            HAND_ITEM_CARRY -> if (hand == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            HAND_ITEM_CENTER -> if (hand == 0) "hand_carry" else ""
            else -> if (hand == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        // True only for the right hand in the center state.
        if (pose.isEmpty() && rotationPose.isEmpty()) return ""
        val names = AnimationNames
        return when (animation) {
            "bench/bench_sit" -> "tracks/hand/0/$pose"
            "home_in/default" -> "tracks/hand/home_in/$pose"
            "home_out/default" -> "tracks/hand/home_out/$pose"
            // These entries are compared after the literal branches above, so a name equal to a
            // literal takes the literal's folder.
            names.homeInAnimations[0] -> "tracks/hand/home_in_scene/$pose"
            names.homeInAnimations[1], names.homeInAnimations[2] -> "tracks/hand/home_in_direct/$pose"
            names.neutralHandAnimations[0], names.neutralHandAnimations[1], names.neutralHandAnimations[2] -> "tracks/hand/0/$pose"
            "rotation/0" -> "tracks/hand/rotation/$rotationPose"
            "rotation/45" -> "tracks/hand/rotation_45/$rotationPose"
            "rotation/from_45" -> "tracks/hand/rotation_from_45/$rotationPose"
            else -> getHandTrackPrefix(animation)?.let { it + pose } ?: ""
        }
    }

    /** Returns hand track prefix for a base animation. */
    private fun getHandTrackPrefix(baseAnim: String): String? {
        // Only "walk/" clips map by name: "walk/0_to_45" becomes "tracks/hand/0_to_45/".
        // playAnimation also uses this to detect a change of body folder.
        val names = AnimationNames
        return when {
            baseAnim == names.homeInAnimations[0] -> "tracks/hand/home_in_scene/"
            baseAnim == names.homeInAnimations[1] -> "tracks/hand/home_in_direct/"
            baseAnim == "rotation/0" -> "tracks/hand/rotation/"
            baseAnim == "rotation/45" -> "tracks/hand/rotation_45/"
            baseAnim == "rotation/from_45" -> "tracks/hand/rotation_from_45/"
            baseAnim.startsWith("walk/") -> "tracks/hand/" + baseAnim.substringAfter("walk/") + "/"
            else -> null
        }
    }

    /** Returns head track prefix for a base animation. */
    private fun getHeadTrackPrefix(baseAnim: String): String? {
        // null means the clip has no head set; callers then use the "0" folder.
        val names = AnimationNames
        return when (baseAnim) {
            names.homeInAnimations[0], names.homeInAnimations[1], "walk/0" -> "tracks/head2/0/"
            "walk/0_to_45", "walk/90_to_90", "walk/45" -> "tracks/head2/45/"
            "walk/45_to_90", "walk/90" -> "tracks/head2/90/"
            "walk/from_45" -> "tracks/head2/from_45/"
            "walk/from_90" -> "tracks/head2/from_90/"
            else -> null
        }
    }

    /** Whether a hand animation moves the item from one side to the other. */
    private fun isSideSwitch(animation: String): Boolean {
        // Used by onChangeDirection to replay such clips once with forceComplete instead of
        // looping them.
        return animation.contains("left_to_right") || animation.contains("right_to_left")
    }

    /**
     * Detaches whatever sits in the custom slot, both hand sockets and the center slot, whichever
     * of them held itemName. Both hands are disabled, so the next body clip stops hand tracks 1
     * and 2 through getHandAnimation returning "".
     */
    fun removeItem(itemName: String) {
        val slot = attachSlot
        if (slot != null) {
            spine.removeSkeletonFromSlot(slot)
        }
        spine.removeSkeletonFromSlot(HAND_SOCKET_SLOT)
        spine.removeSkeletonFromSlot(HAND_SOCKET_RIGHT_SLOT)
        spine.removeSkeletonFromSlot(CENTER_OBJECT_SLOT)

        attachments.remove(itemName)
        handEnabled[HAND_LEFT_INDEX] = false
        handEnabled[HAND_RIGHT_INDEX] = false
    }

    /** Keep neighbors from overlapping. */
    protected fun separateFromNeighbors(dt: Float) {
        // Pushes only along X, and only for neighbors within SELF_RADIUS_2 in Z. Each side moves
        // half of the overlap times alpha = 1 - e^(-dt*0.5), an exponential approach whose result
        // does not depend on how dt is split into frames. Example: a gap of 30 and dt 1 give
        // overlap 10 and alpha about 0.393, so each actor moves about 1.97 apart, leaving about
        // 33.9. A gap of exactly 0 has sign 0 and is not pushed.
        for (n in neighbors) {
            if (abs(actor.worldZ - n.worldZ) > SELF_RADIUS_2) continue
            val dx = n.worldX - actor.worldX
            val dist = abs(dx)
            val penetration = NEIGHBOR_MIN_DIST - dist
            if (penetration <= 0.000001f) continue
            val alpha = 1f - exp((-dt * SEPARATION_SPEED).toDouble()).toFloat()
            val omega = penetration * alpha * (sign(dx) * 0.5f)
            actor.worldX -= omega
            n.worldX += omega
        }
    }

    /**
     * Starts a clip and, for the body track, also drives the hand and head tracks. Other tracks go
     * straight to the base.
     */
    override fun playAnimation(trackIndex: Int, animation: String, loop: Boolean, forceNext: Boolean, forceComplete: Boolean, speed: Float): SpineTrackEntry? {
        val prevAnimation = getTrackAnims()[trackIndex]
        // The clips between two on the body track play first, the new one queued after them.
        val flips = if (trackIndex == 0 && !forceNext) resolveFlipAnims(prevAnimation, animation) else null
        // The first intermediate clip is played with forceNext false, the rest with true and
        // forceComplete. The final call passes forceNext true, so it skips the flip lookup.
        if (flips != null) {
            flips.filterNotNull().forEachIndexed { i, flip -> playAnimation(0, flip, false, i > 0, true) }
            return playAnimation(0, animation, loop, true, forceComplete, speed)
        }

        val track = super.playAnimation(trackIndex, animation, loop, forceNext, forceComplete, speed)
        if (trackIndex != 0) {
            return track
        }
        // Footsteps are wired only for clips in the folder named by moveMode.
        if (track != null && animation.startsWith("${moveMode}/")) {
            track.setListener { state, index, trackEntry, eventName -> onStepEvent(state, index, trackEntry, eventName) }
        }

        // Play hand animations based on hand state.
        for (i in 0 until 2) {
            // For a forced body clip the hand clip is deferred to playVariation, started by the
            // body entry's first event; otherwise it starts at once on track i + 1.
            val handAnimation = getHandAnimation(animation, i)
            // A missing body entry or an empty hand clip fades the hand track out over 0.2 s.
            if (track == null || handAnimation.isEmpty()) {
                stopAnimation(i + 1, 0.2f)
            } else if (forceNext) {
                track.setListener { state, index, trackEntry, eventName ->
                    playVariation(i, handAnimation, loop, forceComplete, speed, state, index, trackEntry, eventName)
                }
            } else {
                super.playAnimation(i + 1, handAnimation, loop, false, forceComplete, speed)
            }
        }

        // Play head animations when body track is switching.
        if (track != null && shouldPlayHead(animation)) {
            // The head loop restarts only when track 3 is empty or the hand folder changed, for
            // example from walk/0 to walk/45 (tracks/hand/0/ to tracks/hand/45/); otherwise the
            // running loop keeps going.
            val prevTrack = getHandTrackPrefix(prevAnimation)
            val track0 = getHandTrackPrefix(animation)
            if (getTrackAnims()[3].isEmpty() || (prevTrack != null && track0 != null && track0 != prevTrack)) {
                when (headMode) {
                    HeadTurnMode.NONE -> {}
                    HeadTurnMode.RANDOM -> {
                        playHeadAnimation(true)
                    }
                    HeadTurnMode.RANDOM_FORWARD -> {
                        playHandAnimation()
                    }
                    HeadTurnMode.TARGET -> {} // Look at target and ignore animations.
                }
            }
        } else {
            // Cancel head animations if they should not be included for this animation.
            stopAnimation(3, 0.08f)
            // Tracks 3 and 4 are the head and look tracks, faded out over the same 0.08 s as
            // BLEND_TIME.
            stopAnimation(4, 0.08f)
        }

        return track
    }

    /** Lock or unlock direction changes in subclasses. */
    protected fun setDirectionLocked(value: Boolean) {
        this.isDirectionLocked = value
    }

    /** Reset the color transform and apply distance fog to it. */
    fun resetColorTransform() {
        // Starts from four ones followed by four zeros, which applyDistanceFog adjusts by the
        // actor's distanceMeters before it is stored on the skeleton and applied.
        val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        applyDistanceFog(landscapeView.context, colorTransform, actor.distanceMeters)
        spine.colorTransform = colorTransform
        spine.applyColorTransform()
    }

    /** Set the home-in track time up to which the actor moves toward the house. */
    protected fun setSpeedScale(value: Float) {
        this.speedScale = value
    }

    /** Compute transition smoothing hints based on animation names. */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (isSwappingHands) {
            return 0f
        }
        // A hand track starting from or falling back to nothing with a carry pose snaps, so a held
        // item does not fade in or out.
        if ((cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) &&
            (cur.isEmpty() || next.isEmpty()) && (cur + next).contains("hand_carry")
        ) {
            return 0f
        }
        // && binds tighter than ||, so this matches when either name is a rotation_walk clip
        // containing "_to_".
        if (cur.startsWith("rotation_walk/") && cur.contains("_to_") || next.startsWith("rotation_walk/") && next.contains("_to_")) {
            return MediumBlendSeconds
        }
        if (cur == "rotation/0" && !next.startsWith("rotation/")) {
            return StandardBlendSeconds
        }
        if (next.startsWith("home_in/")) {
            return StandardBlendSeconds
        }

        if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left") ||
            cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")
        ) {
            return 0f
        }
        // Checks run in order, so the left/right carry swap above is tested before any carry clip
        // gets the standard blend.
        return if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
            StandardBlendSeconds
        } else if (next.contains("home_out/") || next == "home_out") {
            0f
        } else if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) {
            blend
        } else {
            val list = AnimationNames.forwardHeadAnimations
            // The fourth forward-head clip always cuts in with 0 s; the others use blend.
            if (next in list) {
                if (next != list[3]) blend else 0f
            } else {
                super.getTransitionDuration(cur, next)
            }
        }
    }

    /** Set end offset for home-out completion. */
    protected fun setEndOffset(value: Float) {
        this.endOffset = value
    }

    /** Set the home-out track time after which the actor is hidden below ground. */
    protected fun setHomeInTime(time: Float) {
        this.homeInTime = time
    }

    /** Set attachment slot and bone for this actor. */
    protected fun setAttachSlotAndBone(slotName: String, boneName: String) {
        this.attachSlot = slotName
        this.attachBone = boneName
    }

    /** Whether to play head animations for the current animation. */
    protected open fun shouldPlayHead(baseAnim: String): Boolean {
        // isTransition is defined outside this class; rotation clips never get head animation.
        return !baseAnim.startsWith("rotation/") && !isTransition(baseAnim)
    }

    /**
     * Debug names for the three modes added by this class; other ids go to the base.
     */
    override fun modeName(i: Int): String {
        return when (i) {
            MODE_HOME_IN -> "HOME_IN"
            MODE_HOME_OUT -> "HOME_OUT"
            MODE_TURN -> "TURN"
            else -> super.modeName(i)
        }
    }

    /** Reset the color transform and the head target. */
    override fun onReset() {
        super.onReset()
        resetColorTransform()
        headTarget = null
    }

    /** Return the home-in animation pair for this character. */
    abstract fun getHomeInAnimation(subState: Int = 0): Pair<String, String>

    /** Return the home-out animation pair for this character. */
    abstract fun getHomeOutAnimation(flag: Boolean): Pair<String, String>

    /** Called when the home-in animation completes. */
    abstract fun onHomeIn(flag: Boolean = false)

    /** Update visibility state for VISIBLE/INVISIBLE flags. */
    override fun updateVisibility() {
        // A hidden actor is parked at route node 2, INVISIBLE_PLACEHOLDER_Z_OFFSET further in Z,
        // with alpha 0; if node 2 is missing it stays where it is but is still hidden.
        if (hasFlag(FLAG_VISIBLE)) {
            spine.alpha = 1f
        } else {
            // Place the hidden character near route keyframe 2.
            val kf = routeGraph.getNodes()[2]
            if (kf != null) {
                actor.worldX = kf.point.values[0]
                actor.worldZ = kf.point.values[1] + INVISIBLE_PLACEHOLDER_Z_OFFSET
            }
            spine.alpha = 0f
        }
        super.updateVisibility()
    }

    /** Update animation state for home-in and home-out. */
    override fun updateAnimation(timeDelta: Long) {
        // The base update runs first, then the mode work, then the head handling.
        super.updateAnimation(timeDelta)
        when (mode) {
            // Door wait ends in state 3 only once the door controller reports idle.
            MODE_DOOR_WAIT -> if (villageLandscape.doorController.isIdle()) setState2(3)
            MODE_HOME_OUT -> {
                // Hide the character below ground once the home-out animation has progressed far enough.
                val entry = getTracks()[0]
                if (entry != null) {
                    // Past homeInTime the actor sits below ground; state 3 follows only at the end
                    // check below.
                    if (entry.trackTime > homeInTime) {
                        actor.worldZ = HouseLandscape.groundZ - IDLE_HEIGHT_OFFSET
                    }
                    val trackDuration = entry.trackDuration
                    // Example: a 2 s clip with endOffset 0.1 ends home-out at track time 1.9 even
                    // if the clip is not marked complete. subState 1, the flag given to
                    // getHomeOutAnimation, also faces the actor to 1 and clears the pose.
                    if (entry.isComplete || entry.trackTime > trackDuration - endOffset) {
                        actor.worldZ = HouseLandscape.groundZ - IDLE_HEIGHT_OFFSET
                        if (subState == 1) {
                            facing = 1
                            clearPose()
                        }
                        setState2(3)
                    }
                } else {
                    // With no body entry, home-out ends at once.
                    setState2(3)
                }
            }

            MODE_HOME_IN -> {
                // Move the character toward route keyframe 2 while the home-in animation plays.
                val entry = getTracks()[0]
                if (entry == null) {
                    setState2(3)
                } else {
                    val track1anim = entry.animationName
                    // Track time counts only while the body clip is a home-in clip, either from
                    // AnimationNames or this character's first home-in clip; otherwise it is 0,
                    // which moves nothing.
                    val trackTimeHomein = if ((AnimationNames.homeInAnimations + getHomeInAnimation().first).contains(track1anim)) {
                        entry.trackTime
                    } else {
                        0f
                    }
                    // The track time itself is the lerp factor each tick, applied from the current
                    // position. Example: at 0.25 the actor covers a quarter of the remaining
                    // distance to node 2 and its velocity is scaled by 0.75. Past speedScale it is
                    // held below ground.
                    if (trackTimeHomein <= speedScale) {
                        val kf = routeGraph.node(2)
                        val targetPos = kf.point
                        val worldX = actor.worldX
                        actor.worldX = worldX + (targetPos.values[0] - worldX) * trackTimeHomein
                        val worldZ = actor.worldZ
                        actor.worldZ = worldZ + (targetPos.values[1] - worldZ) * trackTimeHomein
                        val v1 = velocity
                        val blend = min(max(1f - trackTimeHomein, 0f), 1f)
                        velocity = Vector3(v1.values[0] * blend, v1.values[1] * blend, v1.values[2] * blend)
                    } else {
                        // Keep the character below ground.
                        actor.worldZ = HouseLandscape.groundZ - 3f
                    }
                    // Completion ends home-in in both branches, moved or held below ground.
                    if (entry.isComplete) {
                        setState2(3)
                    }
                }
            }
        }
        // Only TARGET mode needs work every tick; the random modes run from completion callbacks.
        if (shouldPlayHead(getTrackAnims()[0])) {
            when (headMode) {
                HeadTurnMode.NONE, HeadTurnMode.RANDOM, HeadTurnMode.RANDOM_FORWARD -> {} // Animations already playing, do nothing.
                HeadTurnMode.TARGET -> {
                    updateHeadLook(timeDelta.toInt())
                }
            }
        } else {
            // Cancel head animations if they should not be included for this animation.
            stopAnimation(HEAD_TRACK_ID, BLEND_TIME)
            stopAnimation(HEAD_LOOK_TRACK, BLEND_TIME)
        }
    }

    /** Attach an item to the character hand. */
    fun attachItemToHand(i: Int, handType: Int, itemName: String, itemActor: PhysicsActor?, width: Float, height: Float, offset: Vector2 = Vector2(0f), startOffset: Vector2 = Vector2(0f), pivotOffset: Float = 0f, angle: Float = 0f) {
        val isLeftHand = i == HAND_LEFT_INDEX
        val slotName = when (handType) {
            HAND_ITEM_CENTER -> if (isLeftHand) CENTER_OBJECT_SLOT else ""
            HAND_ITEM_CUSTOM_SLOT -> attachSlot
            else -> if (isLeftHand) HAND_SOCKET_SLOT else HAND_SOCKET_RIGHT_SLOT
        }
        // "" passes this check; only a custom type without setAttachSlotAndBone throws.
        checkNotNull(slotName)
        val boneName = when (handType) {
            HAND_ITEM_CENTER -> if (isLeftHand) CENTER_OBJECT_SLOT else ""
            HAND_ITEM_CUSTOM_SLOT -> attachBone
            else -> if (isLeftHand) HAND_SOCKET_SLOT else HAND_SOCKET_RIGHT_SLOT
        }
        checkNotNull(boneName)
        val currentAngle = angle + if (handType != HAND_ITEM_CENTER && handType != HAND_ITEM_CUSTOM_SLOT) 90f else 0f
        val angleRad = (0.017453292f * currentAngle).toDouble()
        val sinAngle = sin(angleRad).toFloat()
        val cosAngle = cos(angleRad).toFloat()
        val x = offset.values[0]
        val y = offset.values[1]
        offset.values[0] = x * cosAngle - y * sinAngle
        offset.values[1] = x * sinAngle + y * cosAngle
        if (DebugFlags.enabled && isDebugEnabled()) {
            Log.i("===${actor.name}.attachItemToHand(slot=$slotName bone=$boneName item=$itemName angle=$currentAngle)")
        }
        if (itemActor != null) {
            // Throws IllegalStateException for an actor that is not a SpineLandscapeActor.
            check(itemActor is SpineLandscapeActor)
            attachActor(
                slotName, boneName, width, height, currentAngle,
                startOffset.values[0], startOffset.values[1], offset.values[0], offset.values[1], pivotOffset,
                true, itemActor
            )
        } else {
            attachSkeleton(
                slotName, boneName, width, height, currentAngle,
                startOffset.values[0], startOffset.values[1], offset.values[0], offset.values[1], pivotOffset,
                true, itemName
            )
        }
        // The hand is enabled before handState is computed, so the call that fills the second hand
        // sees both hands enabled.
        handEnabled[i] = true
        handState = if (handType == HAND_ITEM_CARRY && handEnabled[HAND_LEFT_INDEX] && handEnabled[HAND_RIGHT_INDEX]) {
            HAND_ITEM_CENTER
        } else {
            handType
        }
    }

    /** Random delay before a head animation starts. */
    protected open fun randomHeadDelay(headAnim: String): Float {
        // The clip name is ignored here; subclasses can override to vary the delay by clip.
        return RandomUtils.range(1f, 2f)
    }

    /**
     * Ids below MODE_HOME_IN go to the base. The three modes here clear the action queue and start
     * their own sequence. Home-in turns to facing 1 first if needed, calling finishHomeIn after
     * the turn and onHomeIn directly when no turn is needed. Turn with subState 1 targets facing
     * 2, any other subState facing 1, and goes straight to state 3 when already facing that way.
     */
    override fun setState2(newMode: Int, newSubState: Int) {
        if (newMode < MODE_HOME_IN) {
            super.setState2(newMode, newSubState)
            return
        }
        mode = newMode
        subState = newSubState
        actionQueue.clear()
        when (mode) {
            MODE_HOME_IN -> {
                if (facing != 1) {
                    facing = 1
                    applyFacing()
                    turn(true, "walk/0") { finishHomeIn() }
                } else {
                    onHomeIn()
                }
            }
            // The actor starts at route node 2, three units below groundZ and fully opaque. The
            // character's out clip plays on the body while the door plays its paired clip and then
            // loops "idle".
            MODE_HOME_OUT -> {
                facing = 2
                clearPose()
                val point = routeGraph.node(2).point
                actor.worldX = point.values[0]
                actor.worldY = 0f
                actor.worldZ = HouseLandscape.groundZ - 3f
                spine.alpha = 1f
                val animations = getHomeOutAnimation(subState == 1)
                playAnimation(0, animations.first, false, false)
                villageLandscape.doorController.playAnimation(animations.second, 1f)
                villageLandscape.doorController.playAnimation("idle", 1f, true)
            }
            MODE_TURN -> {
                spine.alpha = 1f
                val targetFacing = if (newSubState != 1) 1 else 2
                if (facing != targetFacing) {
                    facing = targetFacing
                    applyFacing()
                    turn(true, "walk/0") { onTurnFinished() }
                } else {
                    super.setState2(3, 0)
                }
            }
        }
    }

    /** Move hand items and hand animations to the other side after a direction change. */
    override fun onChangeDirection() {
        // Skipped for the center and custom-slot states and while the direction is locked.
        // Attachments with both slot and bone on one hand socket move to the other socket, and
        // those with a skeleton are reattached; other attachments are left alone. The hand clips
        // are then mirrored, swapped between tracks and replayed with no blend.
        val state = handState
        if (state == HAND_ITEM_CENTER || state == HAND_ITEM_CUSTOM_SLOT || isDirectionLocked) {
            return
        }
        if (DebugFlags.enabled && isDebugEnabled()) {
            Log.i("===${actor.name}.onChangeDirection()")
        }
        for (entry in attachments.entries) {
            val attachment = entry.value
            val previousSlot = attachment.slot
            if (attachment.slot == HAND_SOCKET_SLOT && attachment.bone == HAND_SOCKET_SLOT) {
                attachment.slot = HAND_SOCKET_RIGHT_SLOT
                attachment.bone = HAND_SOCKET_RIGHT_SLOT
            } else {
                if (attachment.slot != HAND_SOCKET_RIGHT_SLOT || attachment.bone != HAND_SOCKET_RIGHT_SLOT) {
                    continue
                }
                attachment.slot = HAND_SOCKET_SLOT
                attachment.bone = HAND_SOCKET_SLOT
            }
            if (DebugFlags.enabled && isDebugEnabled()) {
                Log.i("===${actor.name}.attachItemToHand(slot=${attachment.slot} bone=${attachment.bone} angle=${attachment.angle})")
            }
            // An attachment without a skeleton keeps its new slot fields but is not reattached.
            val skeleton = attachment.spineObject ?: continue
            spine.removeSkeletonFromSlot(previousSlot)
            spine.attachSkeletonToSlot(
                attachment.slot, attachment.bone, attachment.width, attachment.height, attachment.angle,
                attachment.startOffsetX, attachment.startOffsetY, attachment.offsetX, attachment.offsetY,
                attachment.pivotOffset, attachment.full, skeleton
            )
        }
        // Mirror left and right in the current hand animation names.
        val handAnimations = arrayOf(getTrackAnims()[2], getTrackAnims()[1])
        handAnimations.forEachIndexed { index, _ ->
            handAnimations[index] = handAnimations[index]
                .replace("left", "#@temp@#")
                .replace("right", "left")
                .replace("#@temp@#", "right")
        }
        isSwappingHands = true
        for (hand in 0 until 2) {
            if (handEnabled[hand]) {
                stopAnimation(hand + 1, 0f)
            }
        }
        // Swaps the two flags so each item's enabled state follows it to the other hand.
        handEnabled[0] = handEnabled[1].also { handEnabled[1] = handEnabled[0] }
        for (hand in 0 until 2) {
            if (handEnabled[hand]) {
                val isSwitch = isSideSwitch(handAnimations[hand])
                // Side-switch clips play once with forceComplete; the others loop.
                playAnimation(hand + 1, handAnimations[hand], !isSwitch, false, isSwitch)
            }
        }
        isSwappingHands = false
    }

    /** Whether this actor has a flag. */
    protected fun hasFlag(i: Int): Boolean {
        // True when any bit of i is also set in flagMask.
        return (i and flagMask) != 0
    }

    /** Whether this actor contains any hand items. */
    protected fun hasAnyHandItem(): Boolean {
        return handEnabled[HAND_LEFT_INDEX] || handEnabled[HAND_RIGHT_INDEX]
    }

    /**
     * Overrides the base accessor with the value stored through setSpeedScale.
     */
    override fun getSpeedScale(): Float = speedScale

    /**
     * Runs after all field initializers above; it reaches landscapeView through villageLandscape,
     * so that must already be available during construction.
     */
    init {
        routeGraph = villageLandscape.navGraph
    }

    /** The living part of the village the actor belongs to. */
    @get:JvmName("villageLife")
    val villageLandscape: VillageLifePart
        get() = landscape.life

    /**
     * Explicit functions sit beside the JvmName-renamed property getters, so both names are
     * callable from Java without a signature clash.
     */
    fun getVillageLandscape(): VillageLifePart = villageLandscape

    @get:JvmName("houseLandscape")
    val landscape: HouseLandscape
        get() = landscapeView.landscape as HouseLandscape

    /** The village's event bus, on which the characters tell each other what they do. */
    @get:JvmName("timelineBus")
    val timeline: EventBus
        get() = villageLandscape.timeline

    fun getTimeline(): EventBus = timeline

    /** The start flags ([FLAG_VISIBLE]...) this actor was made with. */
    @get:JvmName("flagsValue")
    val flags: Int
        get() = flagMask

    fun getFlags(): Int = flagMask

    /** The actor the head turns to. */
    val targetActor: PhysicsActor?
        get() = headTarget

    /** Keeps a scripted pose until its entry on [trackIndex] ends, then takes the next command. */
    fun updateTrack1(trackIndex: Int, dt: Float) {
        simpleStateUpdate(trackIndex, dt)
    }

    /** Puts the item [itemName] in hand [i] in the pose [handType], [offset] off the hand. */
    fun tweenPose(i: Int, handType: Int, itemName: String, itemActor: PhysicsActor?, width: Float, height: Float, offset: Vector2) {
        // Uses the defaults of zero start offset, pivot and angle; offset is rotated in place as
        // in attachItemToHand.
        attachItemToHand(i, handType, itemName, itemActor, width, height, offset)
    }

    /** [attachItemToHand] for items held by their own grip rather than the hand socket's. */
    fun attachItemToHand2(i: Int, handType: Int, itemName: String, itemActor: PhysicsActor?, width: Float, height: Float, offset: Vector2, startOffset: Vector2, pivotOffset: Float, angle: Float) {
        // For hand-socket types the -90 cancels attachItemToHand's +90, so angle is used as given;
        // for center or custom slots the final angle is angle - 90.
        attachItemToHand(i, handType, itemName, itemActor, width, height, offset, startOffset, pivotOffset, angle - 90f)
    }

    /** The animations played on the way from [cur] to [next], before it; null for none. */
    protected open fun resolveFlipAnims(cur: String, next: String): Array<String?>? = null
}

/** Track used for looking toward the head target. */
private const val HEAD_LOOK_TRACK = 4

/** Track used for playing head movement animations. */
private const val HEAD_TRACK_ID = 3

/** Medium blend time for transitions in seconds. */
private const val MediumBlendSeconds = 0.1f

/** Home-in mode ID. */
const val MODE_HOME_IN = 500

/** Home-out mode ID. */
const val MODE_HOME_OUT = 501

/** Turn mode ID. */
const val MODE_TURN = 502

/** Standard blend time for transitions in seconds. */
private const val StandardBlendSeconds = 0.3f

/** Standard blend time. */
private const val BLEND_TIME = 0.08f

/** Flag for starting visible. */
const val FLAG_VISIBLE: Int = 1

/** Hand item state IDs. */
private const val HAND_ITEM_CARRY = 0
/**
 * Also set by attachItemToHand when a carry item is in both hands; only the left hand then gets a
 * pose.
 */
private const val HAND_ITEM_CENTER = 2
/**
 * Uses attachSlot and attachBone for both slot and bone, and makes onChangeDirection leave the
 * hands as they are.
 */
private const val HAND_ITEM_CUSTOM_SLOT = 3

/** Index for left hand slot. */
private const val HAND_LEFT_INDEX = 0

/** Index for right hand slot. */
private const val HAND_RIGHT_INDEX = 1

/** Socket slot for left hand. */
private const val HAND_SOCKET_SLOT = "object_l"

/** Socket slot for right hand. */
private const val HAND_SOCKET_RIGHT_SLOT = "object_r"

/** Socket slot for center object. */
private const val CENTER_OBJECT_SLOT = "center_obj"

/** Z offset for the hidden start position. */
const val INVISIBLE_PLACEHOLDER_Z_OFFSET = 2f

/** Z offset for idle position below ground. */
private const val IDLE_HEIGHT_OFFSET = 5f

/** Radius for neighbor separation. */
private const val SELF_RADIUS_2 = 1f

/** Target neighbor distance. */
private const val NEIGHBOR_MIN_DIST = 40f

/** Separation speed multiplier. */
private const val SEPARATION_SPEED = 0.5f

/** Door wait mode ID: stays until the house door is idle, before going in or out. */
const val MODE_DOOR_WAIT = 18
