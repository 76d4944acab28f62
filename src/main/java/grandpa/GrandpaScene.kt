/*
 * Drives a Spine-animated grandpa through door scenes, skin and skeleton changes, stretching and
 * umbrella handling, on top of the base pose controller. setState sends plain states to the base
 * class and handles modes 500–502 and 1000 and up itself: some apply at once and return to state
 * 3, others start a clip that updateAnimation waits on. For HOME_IN, onHomeIn picks a variant and
 * plays matching grandpa, door and sometimes pig clips, recording track pairs in walkHistory.
 * updateAnimation then slides the actor toward route node 2 until the clip ends. The pig actor
 * comes from the village landscape, and this scene hides it on reset and when home-in finishes.
 */
package grandpa

import app.landscape2.CharacterPoseController
import app.landscape2.HouseLandscape
import app.tasks.Sound
import geom.Vector2
import geom.Vector3
import landscape.actor.SpineLandscapeActor
import core.Platform
import math.MathUtils
import rs.lib.mp.spine.SpineObject
import yo.mood.AnimationNames

/**
 * Subclasses give the scene id and route and can override the open hooks: randomStateIndex,
 * getDirectionAnim, getPushDistance, getJumpOffset, onReady and onActivate.
 */
abstract class GrandpaScene protected constructor(
    id: String,
    private val controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    i: Int,
) : CharacterPoseController(id, actor, i) {

    /**
     * Chooses the home-out clip in getHomeOutAnimation: 1 picks homeOutAnimations[0], 2 picks [1],
     * and any other value picks [2]. It is changed only through setVariant.
     */
    private var variant = 0

    /**
     * Returned by getSpeedScale and also passed as the time scale for the door and pig clips, so
     * those run at 1.3 times their normal rate.
     */
    private val animSpeedScale = 1.3f

    /**
     * Fetched from the landscape once, at construction.
     */
    private val pigActor: SpineLandscapeActor = this.villageLandscape.pigActor

    /**
     * Overrides the base controller's turn and walk tuning for this character.
     */
    init {
        turnRadius = 50f
        walkAnimSpeed = 2.2f
        runSpeed = 5f
        turnAngleStart = 54.687496f
        turnAngleEnd = 42.187496f
        turnDecel = 20.312498f
        setEndOffset(0.6f)
    }

    /**
     * Every slot listed in AnimationNames.tintSlotNames gets the same eight values. Only the
     * fourth value changes, 1 for winter and 0 otherwise, so one flag switches that channel on all
     * those slots together.
     */
    private fun applySkinTint(isWinter: Boolean) {
        val transform = floatArrayOf(1f, 1f, 1f, if (isWinter) 1f else 0f, 0f, 0f, 0f, 0f)
        for (slot in AnimationNames.tintSlotNames) {
            spine.setSlotColorTransform(slot, transform)
        }
    }

    /**
     * Picks the clip for a turn during walkAnim, and null means no turn clip. For the straight
     * walks, run, home-out clips, umbrella start and end, joy jump and stretch, only flipBack
     * gives a clip, rotation/0. walk/from_45 gets rotation/from_45 only when not flipping back,
     * and every other clip defers to the base.
     */
    protected override fun getFlipAnimation(walkAnim: String, flipBack: Boolean): String? {
        var flipAnim: String? = null
        if (!(walkAnim == "walk/0"
                    || walkAnim == "walk/45"
                    || walkAnim == "run/run"
                    || AnimationNames.homeOutAnimations.contains(walkAnim)
                    || walkAnim == "umbrella/start_left"
                    || walkAnim == "umbrella/end_left"
                    || walkAnim == "joy/joy_jump"
                    || walkAnim == "stretch")
        ) {
            if (walkAnim == "walk/from_45") {
                if (!flipBack) {
                    flipAnim = "rotation/from_45"
                }
            } else {
                flipAnim = super.getFlipAnimation(walkAnim, flipBack)
            }
        } else if (flipBack) {
            flipAnim = "rotation/0"
        }
        return flipAnim
    }

    protected override fun getTransitionDuration(cur: String, next: String): Float {
        // A zero duration makes umbrella/end_left cut in without blending from the current clip.
        return if (next == "umbrella/end_left") 0f else super.getTransitionDuration(cur, next)
    }

    override fun modeName(i: Int): String {
        return when (i) {
            500 -> "HOME_IN"
            501 -> "HOME_OUT"
            502 -> "TURN"
            1001 -> "SKEL_MAN"
            1002 -> "SKIN_DEFAULT"
            1003 -> "SKIN_NAKED"
            1004 -> "SKIN_SPORT"
            1009 -> "STRETCH"
            1010 -> "UMBRELLA_OPEN"
            1011 -> "UMBRELLA_CLOSE"
            else -> super.modeName(i)
        }
    }

    override fun getSpeedScale(): Float {
        return this.animSpeedScale
    }

    /**
     * Chooses the home-in variant for onHomeIn: 0, 1 or 2. Variants 1 and 2 still fall back to the
     * default clip when the skeleton lacks their animation.
     */
    protected open fun randomStateIndex(): Int {
        return this.lazyRandom.nextInt(3)
    }

    override fun onReset() {
        // The base reset runs first, then the pig is hidden and any umbrella in hand is removed.
        super.onReset()
        this.pigActor.setVisible(false)
        this.removeItem("umbrella")
    }

    /**
     * Gives the clips to insert between cur and next. Leaving the water or a home-out clip for
     * walk/0 inserts walk/start. Any other move out of those clips yields null, while all other
     * cur values defer to the base.
     */
    override fun resolveFlipAnims(cur: String, next: String): Array<String?>? {
        var anims: Array<String?>? = null
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") {
                anims = arrayOf<String?>("walk/start")
            }
        } else if (!(AnimationNames.homeOutAnimations.contains(cur))) {
            anims = super.resolveFlipAnims(cur, next)
        } else if (next == "walk/0") {
            anims = arrayOf<String?>("walk/start")
        }
        return anims
    }

    protected fun playUmbrellaAnim() {
        this.loadSkeleton("umbrella", "animation", 1f) {}
    }

    /**
     * After the base update, subclass push and jump offsets move the actor in x and z. l / 1000
     * becomes the wait time, so 16 gives 0.016. Stretch and umbrella close only wait, while
     * umbrella open waits and then puts the umbrella in hand. HOME_IN runs the slide and damping
     * and sets state 3 when the track is empty or complete.
     */
    override fun updateAnimation(l: Long) {
        super.updateAnimation(l)
        // directionSign turns facing into a sign, so the same push moves the actor left or right
        // depending on which way he faces.
        actor.worldX += getPushDistance() * MathUtils.directionSign(facing)
        actor.worldZ += getJumpOffset()
        val f1 = l.toFloat() / 1000.0f
        val i = this.mode
        if (i != 500) {
            when (i) {
                1009, 1011 -> simpleStateUpdateWait(0, f1)
                1010 -> {
                    simpleStateUpdateWait(0, f1) {
                        attachItemToHand(0, 0, "umbrella", null, 0f, 0.93f)
                    }
                }
            }
        }
        else {
            val entry = this.tracks[0]
            // An empty track 0 means no home-in clip is left to follow, so the pig is hidden and
            // state 3 is set at once.
            if (entry == null) {
                pigActor.setVisible(false)
                setState(3)
            }
            else {
                val anim = entry.animationName
                var trackTime = 0f
                // Only a home-in clip, one of the listed ones or the current choice, counts. Any
                // other clip leaves trackTime at 0, so the branch below then moves nothing and
                // keeps velocity as it is.
                if ((AnimationNames.homeInAnimations + getHomeInAnimation().first).contains(anim)) {
                    trackTime = entry.trackTime
                }
                // trackTime, capped at 1, is the lerp factor, and it drives the velocity damping. At
                // trackTime 0.25, x moves a quarter of the gap and velocity scales by 0.75.
                if (trackTime <= homeInApproachTime) {
                    // Early in the home-in animation: slide toward the door node and slow down
                    val pos = this.routeGraph.getNode(2).position()
                    // homeInApproachTime equals homeInDuration, which is at least 1 s. Once
                    // trackTime passes 1, lerp is 1 and the damping factor is 0. So for variant 1,
                    // from 1 s to 3 s the actor sits on the node with zero velocity.
                    val lerp = Math.min(trackTime, 1.0f)
                    val actor = this.actor
                    // The node's position has two components, and the second is written to worldZ,
                    // matching routes measured on the ground as (x, z).
                    actor.worldX = actor.worldX + ((pos.toArray()[0] - actor.worldX) * lerp)
                    val actor2 = this.actor
                    actor2.worldZ = actor2.worldZ + ((pos.toArray()[1] - actor2.worldZ) * lerp)
                    val currentVelocity = this.velocityValue
                    val min = Math.min(Math.max(1.0f - trackTime, 0.0f), 1.0f)
                    this.velocity = Vector3(
                        currentVelocity.toArray()[0] * min,
                        currentVelocity.toArray()[1] * min,
                        currentVelocity.toArray()[2] * min
                    )
                }
                else {
                    // Past the approach window, depth is pinned at groundZ - 3, the same depth
                    // HOME_OUT starts from.
                    this.actor.worldZ =
                        HouseLandscape.groundZ - 3.0f
                }
                // Completion is checked in both branches, so the scene leaves HOME_IN even when
                // the clip ends inside the approach window.
                if (entry.isComplete) {
                    pigActor.setVisible(false)
                    this.setState(3)
                }
            }
        }
    }

    fun setVariant(i: Int) {
        this.variant = i
    }

    /**
     * Variants 1 and 2 apply only with empty hands and when the skeleton has their clip. Otherwise
     * the result is homeInAnimations[1], or [2] if [1] is missing. The second value names the door
     * clip to play alongside.
     */
    override fun getHomeInAnimation(i: Int): Pair<String, String> {
        if (!this.hasAnyHandItem()) {
            when (i) {
                1 -> {
                    if (spine.state.hasAnimation(AnimationNames.homeInAnimations[0])) {
                        return Pair(AnimationNames.homeInAnimations[0], "open_home_in_scene")
                    }
                }
                2 -> {
                    if (spine.state.hasAnimation(AnimationNames.homeInAnimations[5])) {
                        return Pair(AnimationNames.homeInAnimations[5], "open_scene_pig2")
                    }
                }
            }
        }
        val string =
            if (spine.state.hasAnimation(AnimationNames.homeInAnimations[1])) AnimationNames.homeInAnimations[1] else AnimationNames.homeInAnimations[2]
        return Pair(string, "open_home_in")
    }

    protected override fun getSpeedFactor(i: Int, name: String): Float {
        // walk/start gets a fixed factor of 0.75 in place of the base value.
        return if (name == "walk/start") 0.75f else super.getSpeedFactor(i, name)
    }

    public override fun getHomeOutAnimation(z: Boolean): Pair<String, String> {
        var anim = when (this.variant) {
            1 -> AnimationNames.homeOutAnimations[0]
            2 -> AnimationNames.homeOutAnimations[1]
            else -> AnimationNames.homeOutAnimations[2]
        }
        // Each missing asset falls back to the plain choice: home_out for the grandpa, and
        // open_home_out when the door controller lacks the happy or sad clip. For example, variant
        // 2 without the sad door clip gives (homeOutAnimations[1], open_home_out).
        if (!this.spine.state.hasAnimation(anim)) {
            anim = "home_out"
        }
        val doorAnim = when (anim) {
            AnimationNames.homeOutAnimations[0] -> "open_home_out_happy"
            AnimationNames.homeOutAnimations[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }
        return Pair(
            anim,
            if (this.villageLandscape.doorController.hasAnimation2(doorAnim)) doorAnim else "open_home_out"
        )
    }

    override fun onSetup() {
        super.onSetup()
        // Starts loading the pig with an empty callback; onHomeIn later drives the pig's spine for
        // variant 2.
        this.pigActor.load { _, _ -> }
    }

    override fun setState(i: Int, i1: Int) {
        // Plain states below 1000, outside 500–502, go to the base class without touching mode or
        // walkHistory. For the rest, mode and subState are set and walkHistory is cleared first,
        // which drops track pairs left from an earlier home-in.
        if (i < 1000 && i !in 500..502) {
            super.setState(i, i1)
            return
        }
        this.mode = i
        this.subState = i1
        this.walkHistory.clear()
        when (this.mode) {
            500 -> {
                // HOME_IN needs facing 1. Facing the other way, the actor walks with walk/0 while
                // turning, and onHomeIn runs only when that clip completes.
                if (this.facing != 1) {
                    this.facing = 1
                    startWalking()
                    requestTransition(true, "walk/0") {
                        stopWalk()
                        onHomeIn()
                    }
                }
                else {
                    onHomeIn()
                }
            }
            501 -> {
                // HOME_OUT places the actor at route node 2, on the ground at groundZ - 3, with
                // full alpha and facing 2. It then starts the home-out clip and the door clip, and
                // subState 1 becomes the flag passed to getHomeOutAnimation.
                this.facing = 2
                stopWalk()
                val pos = this.routeGraph.getNode(2).position()
                this.actor.worldX = (pos.toArray()[0])
                this.actor.worldY = 0f
                this.actor.worldZ =
                    HouseLandscape.groundZ - 3.0f
                this.spine.alpha = 1f
                val resHomeOut =
                    this.getHomeOutAnimation(if (this.subState == 1) true else false)
                this.playAnimation(
                    0,
                    resHomeOut.first,
                    loop = false,
                    forceNext = false
                )
                this.villageLandscape.doorController.playAnimation(
                    resHomeOut.second,
                    getSpeedScale()
                )
                this.villageLandscape.doorController.playAnimation("idle", getSpeedScale(), true)
            }
            502 -> {
                // subState 1 turns the actor to face 2, anything else to face 1. With a flip clip,
                // the flip plays, then the earlier clip replays once without blending, and state 3
                // is posted after it. Without one, walking stops and state 3 follows at once, as
                // it does when no turn is needed.
                val direction = if (i1 != 1) 1 else 2
                if (this.facing != direction) {
                    this.facing = direction
                    val flipAnim = getFlipAnimation(this.trackAnims[0], true)
                    if (flipAnim != null) {
                        this.playAnimation(0, flipAnim, loop = false)?.runOnComplete {
                            stopWalk()
                            this.playAnimation(
                                0,
                                this.trackAnims[0],
                                loop = false,
                                forceNext = false,
                                forceComplete = true
                            )?.apply {
                                setMixDuration(0f)
                                runOnComplete {
                                    // Posting to the thread controller moves the change to state 3
                                    // onto a later pass, outside this completion callback.
                                    landscape.threadController.post {
                                        setState(3, 0)
                                    }
                                }
                            }
                        }
                        return
                    }
                    stopWalk()
                }
                super.setState(3, 0)
            }
            else -> {
                when (this.mode) {
                    1001 -> {
                        // Clears the remembered main-track clip before loading grandpa.skel. The
                        // turn mode is then chosen from whether the new skeleton has rotation/0.
                        this.trackAnims[0] = ""
                        spine.setSkeleton("grandpa.skel")
                        checkTurnAnimations()
                        super.setState(3, 0)
                    }
                    1002 -> {
                        // The skin name is the controller's season tag, and any tag containing
                        // winter turns the tint flag on.
                        val skin = this.controller.seasonTag
                        this.spine.skeleton.setSkin(skin)
                        // Resetting to the setup pose makes the slots take the new skin's default
                        // attachments.
                        this.spine.skeleton.setToSetupPose()
                        applySkinTint(skin.contains("winter"))
                        super.setState(3, 0)
                    }
                    1003 -> {
                        val list = listOf(
                            "naked_flowers",
                            "naked_gray",
                            "naked_strip",
                        )
                        // One of the three naked skins is chosen at random each time the mode is
                        // entered, with the tint flag off.
                        val skin = list.random()
                        this.spine.skeleton.setSkin(skin)
                        this.spine.skeleton.setToSetupPose()
                        applySkinTint(false)
                        super.setState(3, 0)
                    }
                    1004 -> {
                        // Both sport skins turn the tint flag on, the same as a winter skin.
                        this.spine.skeleton.setSkin("sport")
                        this.spine.skeleton.setToSetupPose()
                        applySkinTint(true)
                        super.setState(3, 0)
                    }
                    1005 -> {
                        this.spine.skeleton.setSkin("sport2")
                        this.spine.skeleton.setToSetupPose()
                        applySkinTint(true)
                        super.setState(3, 0)
                    }
                    1009 -> {
                        this.spine.alpha = 1f
                        this.playAnimation(0, "stretch", false)
                    }
                    1010 -> {
                        this.spine.alpha = 1f
                        this.playAnimation(0, "umbrella/start_left", loop = false)
                    }
                    1011 -> {
                        this.spine.alpha = 1f
                        removeItem("umbrella")
                        this.playAnimation(0, "umbrella/end_left", false)
                    }
                    // The scenes' own modes are played by their setState2.
                    else -> super.setState(i, i1)
                }
            }
        }
    }

    /**
     * Holding anything forces variant 0; otherwise randomStateIndex chooses. The main clip, the
     * door clip and, for variant 2, the pig clip start together. Each pair is stored in
     * walkHistory only when both of its entries exist.
     */
    override fun onHomeIn(z: Boolean) {
        this.facing = 1
        stopWalk()
        val i = if (this.hasAnyHandItem())
            0
        else
            randomStateIndex()
        val resHomeIn = this.getHomeInAnimation(i)
        // This becomes the approach window read by updateAnimation: 1 s for variant 0, 3 s for
        // variant 1, and 286 / 30 ≈ 9.53 s for variant 2.
        val duration = when (i) {
            1 -> 3f
            2 -> 286 / 30f
            else -> 1f
        }
        this.homeInDuration = duration
        val entry = this.playAnimation(
            0,
            resHomeIn.first,
            false,
            z
        )
        val doorEntry =
            this.villageLandscape.doorController.playAnimation(resHomeIn.second, getSpeedScale())
        if (entry != null && doorEntry != null) {
            this.walkHistory.add(Pair(entry, doorEntry))
        }
        if (i == 2) {
            // The pig appears at the actor's x and y, one unit deeper than the door, facing 2. Its
            // clip is one of two door scenes, time-scaled like the actor, and it hides itself when
            // that clip completes.
            this.pigActor.setVisible(true)
            this.pigActor.direction = 2
            this.pigActor.worldX = (this.actor.worldX)
            this.pigActor.worldY = (this.actor.worldY)
            this.pigActor.worldZ = (checkNotNull(this.villageLandscape.doorController.getDoorSpine()).worldZ + 1.0f)
            this.pigSpine.isPlaying = true
            val soundIndex = this.lazyRandom.nextInt(3, 6)
            // The delay is 120 * 1000 / 30 = 4000, given to postDelayed as milliseconds.
            this.playSoundLater(
                120 * 1000L / 30L, "pig$soundIndex.ogg"
            )
            val item = listOf(
                "scene/open_door",
                "scene/open_door2",
            ).random()
            val pigSpine = this.pigSpine
            val animation =
                pigSpine.setAnimation(0, item, false, true)
            animation.setTimeScale(getSpeedScale())
            animation.runOnComplete {
                this.pigActor.setVisible(false)
            }
            if (entry != null) {
                this.walkHistory.add(
                    Pair(
                        entry,
                        animation
                    )
                )
            }
            this.pigSpine.update(0f)
        }
        this.villageLandscape.doorController.playAnimation("idle", 1f, true)
    }

    private val pigSpine: SpineObject
        get() = this.pigActor.spineObject

    /** Seconds of the home-in animation; set for the variant that [onHomeIn] plays. */
    private var homeInDuration = 1f

    /** While the home-in track is this far in, the actor slides toward the door. */
    private val homeInApproachTime: Float
        get() = homeInDuration

    /** Where the bone [boneName] of the actor's skeleton is in the world (x, y). */
    protected fun getBonePosition(boneName: String): Vector2 {
        // Bone x is scaled and mirrored by the facing sign, while bone y is scaled and subtracted.
        // For example, bone (10, 20) with scale 0.5, sign -1 and the actor at (100, 50) gives (95,
        // 40).
        val p = spine.getBonePosition(boneName)
        val sign = MathUtils.directionSign(actor.direction)
        return Vector2(actor.worldX + p.x * actor.scale * sign, actor.worldY - p.y * actor.scale)
    }

    /** Plays the sound [name] after [delayMs]. */
    protected fun playSoundLater(delayMs: Long, name: String) {
        // Posted to the platform main thread, not the landscape's thread controller.
        Platform.mainThread.postDelayed({ playSound(name) }, delayMs)
    }

    /** The moving animation for a move at [moveAngle]; the walk or run by default. */
    protected open fun getDirectionAnim(moveAngle: Float, isLoopInSync: Boolean): String? = getWalkAnim()

    /** Plays the sound [name] from the actor's place, repeating without end when [loop]. */
    protected fun playSoundByName(name: String, loop: Boolean): Sound? {
        // Returns null when soundFile finds nothing. Otherwise the sound is positioned before
        // play, so it starts from the actor's place.
        val sound = soundFile(name) ?: return null
        if (loop) sound.setLoop(-1)
        positionSound(sound)
        sound.play()
        return sound
    }

    /** A tap on the actor while the scene runs; scenes that answer taps queue their commands here. */
    open fun onTap() {}

    /** Stretching after a walk is left out while the hands hold something. */
    protected fun isStretchSuppressed(): Boolean = hasAnyHandItem()

    /** Plays [animation] on the main track and calls [onComplete] when it ends. */
    private fun requestTransition(loop: Boolean, animation: String, onComplete: () -> Unit) {
        // Sets track 0 on the spine state directly, replacing whatever clip it held.
        spine.state.setAnimation(0, animation, loop).runOnComplete(onComplete)
    }

    /** Turns by animation only where the skeleton has the turn animations. */
    protected fun checkTurnAnimations() {
        rotationMode = if (spine.state.hasAnimation("rotation/0")) RotationMode.BY_ANIMATION else RotationMode.INSTANT
    }

    /** Ground a move clip carries the actor forward this frame; 0 when it does not move it. */
    protected open fun getPushDistance(): Float = 0f

    /** Depth a move clip shifts the actor this frame. */
    protected open fun getJumpOffset(): Float = 0f

    /** Called when the actor comes back to the scene after leaving the view: his queued commands have run out. */
    protected open fun onReady() {}

    override fun refillCommands() {
        // In this base scene, running out of commands only calls onReady; the sled scene replaces
        // this with its own command.
        onReady()
    }

    /** Called when the scene takes over the actor in [command]; true when it set the actor up itself. */
    protected open fun onActivate(command: Int): Boolean = false

    /** Where the actor walks to next, on the ground (x, z). */
    protected fun setNextPos(p: Vector2) {
        targetX = p.x
    }

    override fun onEnable() {
        super.onEnable()
        // Hands the current mode to onActivate each time the controller is enabled.
        onActivate(mode)
    }

    companion object {
    }

    /** Goes to [mode] on the next pass of the thread, once the current state change is over. */
    protected fun queueCommandWithDelay(mode: Int) {
        landscape.threadController.post { setState(mode) }
    }
}
