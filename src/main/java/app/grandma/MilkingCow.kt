/*
 * Runs the milking mood: the grandma goes to the cow, milks it into a bucket, then leaves. onSetup
 * loads the bucket skeleton and sends "cow_init_milk" once the cow has loaded. updateVisibility
 * queues position commands from cowPose, then WAIT_COW until the cow script reaches mode 19, then
 * TURN_TO_COW, then ACTION. ACTION sub-states pick the animations: start (the bucket goes down on
 * the "on" event), milk (sounds play and milkTime grows), and end (the bucket comes up on the
 * "off" event). refillCommands repeats milking until rain arrives or milkTime passes 10. It then
 * sends "cow_finish_milk" and queues the exit commands. The rain listener is added in
 * updateVisibility and removed in onReset.
 */
package app.grandma

import geom.Vector2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import landscape.actor.SpineLandscapeActor
import pasture.CowActor
import pasture.CowSpawner
import events.EventBus
import core.DebugFlags
import core.Log
import math.MathUtils
import kotlin.math.exp
import kotlin.math.min

class MilkingCow(
    l: GrandmaController,
    actor: SpineLandscapeActor,
    speed: Int
) : GrandmaActor("grandma_milk_cow", l, actor, speed), EventBus.Listener {
    /**
     * Indexed directly by the ACTION sub-state, in pairs: 0 and 1 start, 2 and 3 milk, 4 and 5
     * end.
     */
    private val milkAnimations = arrayOf("milk/start", "milk/start2", "milk/milk", "milk/milk2", "milk/end", "milk/end2")
    private lateinit var bucketActor: SpineLandscapeActor
    private var rainReceived = false
    private var milkTime = 0f
    /**
     * Either 0 or 1. Adding 0, 2 or 4 to it in the queued ACTION commands lines up with the start,
     * milk and end pairs.
     */
    private val milkCount = lazyRandom.nextInt(2)

    /**
     * The route node the milking happens at. It is 42 by default, and updateVisibility sets it to
     * 37 or 25. getOffsetVector derives its x offset from this value.
     */
    private var cowPose = 42
    private var offset = Vector2(0f)
    private val bucketSpine: SpineObject
        get() = this.bucketActor.spineObject

    private val cow: SpineLandscapeActor
        get() = villageLandscape.getCow()

    private val cowScript: CowActor?
        get() {
            // Throws ClassCastException if the cow script is not a CowSpawner, and yields null if
            // the timeline is not a CowActor.
            val script = cow.script as CowSpawner
            return script.getTimeline() as? CowActor
        }

    private var bucketRaised = false
    private var bucketLowered = false


    init {
        setDirectionLocked(true)

    }

    private fun isCowReady(): Boolean = cow.spineObject.isLoaded() && cowScript != null

    private fun setupBucket(b: SpineLandscapeActor) {
        b.spineObject.setDefaultMix(0.25f)
        b.spineObject.setAnimation(0, "empty", false)
    }

    private fun playCowInit(f: SpineLandscapeActor, b: Boolean) {
        val script = cow.script as CowSpawner
        // Script 2 is requested when flag 2 is set or the cow is not ready; the init event is sent
        // in every case, carrying the flags.
        if (hasFlag(2) || !isCowReady()) {
            script.requestScript(2)
        }
        getTimeline().dispatch(EventBus.Event("cow_init_milk", this, getFlags()))
    }

    /**
     * Both branches remove the bucket item first. Raising then tweens it in with a (0, -30)
     * offset.
     */
    private fun setBucketRaised(value: Boolean) {
        bucketRaised = value
        if (value) {
            removeItem("bucket")
            tweenPose(0, 1, "bucket", null, 0f, 1f, Vector2(0f, -30f))
        } else {
            removeItem("bucket")
        }
    }

    /**
     * Lowering attaches the bucket to the "bucket" slot and bone, then tweens it with a (0, 30)
     * offset.
     */
    private fun setBucketLowered(value: Boolean) {
        bucketLowered = value
        if (value) {
            removeItem("bucket")
            setAttachSlotAndBone("bucket", "bucket")
            tweenPose(0, 3, "bucket", null, 0f, 1f, Vector2(0f, 30f))
        } else {
            removeItem("bucket")
        }
    }

    private fun onBucketOn(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
        if (name == "on") {
            setBucketLowered(true)
        }
    }

    private fun onMilkSound(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
        // Only milking sounds on track 0 are played. The file is chosen from variants 1..3.
        if (trackIndex == 0 && name == "milk") {
            playSound("milking_${lazyRandom.nextInt(3) + 1}.ogg")
        }
    }

    private fun onBucketOff(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
        if (name == "off") {
            setBucketLowered(false)
        }
    }

    private fun onWalkEnd() {
        stopWalk()
        // resumeState is posted to the renderer's thread controller, so the state change runs
        // later, not inside the turn callback.
        landscapeView.renderer.threadController.post {
            resumeState()
        }
    }

    private fun resumeState() {
        super.setState2(3, 0)
    }

    override fun getFlipAnimation(currentAnim: String, isTurnStart: Boolean): String? {
        // For the end animations, only the start of a turn uses "rotation/0"; otherwise there is
        // no flip animation.
        if (currentAnim == milkAnimations[4] || currentAnim == milkAnimations[5]) {
            return if (isTurnStart) "rotation/0" else null
        }
        return super.getFlipAnimation(currentAnim, isTurnStart)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (listOf(milkAnimations[0], milkAnimations[1]).contains(next)) {
            // milking start animations begin without a blend
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun refillCommands() {
        // milkTime grows only in sub-states 2 and 3, by at most 0.05 per frame, so more than 10
        // seconds of milking time must build up.
        if (rainReceived || milkTime > 10f) {
            getTimeline().dispatch(EventBus.Event("cow_finish_milk", this))
            addCmd(Companion.ACTION, milkCount + 4)
            addCmd(14, 2)
            pushCmd(18, 0)
            pushCmd(500, 0)
            pushCmd(5, 0)
            return
        }
        addCmd(Companion.ACTION, milkCount + 2)
    }

    override fun modeName(mode: Int): String {
        return when (mode) {
            Companion.ACTION -> "ACTION"
            Companion.WAIT_COW -> "WAIT_COW"
            Companion.TURN_TO_COW -> "TURN_TO_COW"
            else -> super.modeName(mode)
        }
    }

    override fun onReset() {
        // Resets the bucket state, disposes the bucket actor and stops listening for rain.
        super.onReset()
        setBucketRaised(false)
        bucketActor.dispose()
        getTimeline().removeListener(this)
    }

    override fun updateVisibility() {
        // Flag 1 places the actor at once. With node 42 at x 100, the x offset 50 and the -60
        // shift give worldX 90.
        if (hasFlag(1)) {
            cowPose = 42
            getOffsetVector().data[1] = 0f
            val v = routeGraph.node(cowPose).position
            actor.worldX = v.data[0] + getOffsetVector().data[0] + -60f
            actor.worldZ = v.data[1] + getOffsetVector().data[1]
        } else {
            // If flag 2 is set or the cow is not ready, pose 25 is used with a z offset of 10 and
            // an x offset of 0.
            if (hasFlag(2) || !isCowReady()) {
                cowPose = 25
                getOffsetVector().data[1] = 10f
            } else {
                // pick the pose on the cow's side of the middle between points 15 and 11
                val middleX = (routeGraph.node(15).position.data[0] + routeGraph.node(11).position.data[0]) / 2
                // With node 15 at x 0 and node 11 at x 200, the middle is 100, so a cow at x 80
                // gives pose 37.
                cowPose = if (cow.worldX < middleX) 37 else 42;
                getOffsetVector().data[1] = 0f
            }
            pushCmd(18, 0)
            addCmd(501, (if (cowPose == 37) 1 else 0))
            addCmd(12, getOffsetVector().data[0].toInt())
            addCmd(15, cowPose);
            pushCmd(7, 0)
        }
        pushCmd(Companion.WAIT_COW, 0)
        pushCmd(Companion.TURN_TO_COW, 0)
        addCmd(Companion.ACTION, milkCount)

        // The bucket is raised before the base update runs, and rain events are heard from then
        // on.
        setBucketRaised(true)
        super.updateVisibility()
        getTimeline().addListener("rain", this)
    }

    override fun updateAnimation(deltaTime: Long) {
        super.updateAnimation(deltaTime);
        // The frame time is converted to seconds and capped, so a 200 ms frame counts as 0.05.
        val dt = min(deltaTime / 1000f, .05f);

        when (mode) {
            Companion.ACTION -> {
                if (subState == 2 || subState == 3) {
                    milkTime += dt
                }
                simpleStateUpdateWait(0, dt) { onMilkingStep(this) }
                if (subState < 2) {
                    // During the start sub-states, x eases toward 60 units beside the cow, on a
                    // side set by the cow's direction. At dt 0.05, about 95% of the gap remains
                    // after each frame.
                    val f = if (cow.direction == 2) -60f else 60f
                    val target = cow.worldX + f
                    actor.worldX = target + (actor.worldX - target) * exp(-dt * 1f)
                }
            }
            Companion.WAIT_COW -> {
                val s = cowScript
                // The grandma moves on only when the cow is loaded and its script is in mode 19.
                // State 3 is below ACTION, so it goes to the base class.
                if (cow.spineObject.isLoaded() && s != null && s.mode == 19) {
                    setState2(3, 0)
                }
            }
        }
        val worldZ = cow.worldZ - 1f
        // Z is kept just in front of the cow: the z velocity is cleared and the excess shrinks to
        // about 61% per 0.05-second frame.
        if (actor.worldZ > worldZ) {
            getVelocity().data[2] = 0f
            actor.worldZ = worldZ + (actor.worldZ - worldZ) * exp(-dt * 10f)
        }
    }

    private fun onMilkingStep(u: MilkingCow) {
        // At the end sub-states the grandma turns around, stops, lifts the bucket and shows it
        // full. At the start sub-states the bucket fills at a time scale of track duration / 10,
        // so a 2-second track plays over 10 seconds.
        if (u.subState >= 4) {
            u.facing = MathUtils.oppositeDirection(u.facing)
            u.stopWalk()
            u.setBucketRaised(true)
            u.bucketSpine.setAnimation(0, "full", false)
        } else if (u.subState <= 1) {
            val e = u.bucketSpine.setAnimation(0, "filling", false)
            e.setTimeScale(e.getTrackDuration() / 10f)
        }
    }

    fun getCowTarget(): Int {
        return cowPose;
    }

    fun getOffsetVector(): Vector2 {
        // Rewrites and returns the one shared offset object: x is 50 for pose 42, 100 for pose 37
        // and 0 otherwise. Callers set y themselves.
        offset.data[0] = when (cowPose) {
            42 ->  50f
            37 -> 100f
            else -> 0f
        }
        return offset
    }

    fun onCowEvent(e: EventBus.Event) {
        when (e.type) {
            "rain" -> rainReceived = true
        }
    }

    override fun onEvent(o: Any) {
        // Any event that is not an EventBus.Event throws ClassCastException.
        onCowEvent(o as EventBus.Event)
    }

    override fun onSetup() {
        super.onSetup()
        // The bucket loads showing "empty", and playCowInit is handed to cow.load as its callback.
        bucketActor = loadSkeleton("bucket", "empty", 1f) {
            f: SpineLandscapeActor -> setupBucket(f)
        }
        cow.load {
            f: SpineLandscapeActor, b: Boolean ->  playCowInit(f, b)
        }
    }


    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) Log.i("===" + actor.getName() + ".setState(" + this.modeName(state) + ", " + subState + ")")

        // States below ACTION go to the base class unchanged; only this class's own states are
        // recorded and handled here.
        if (state < ACTION) {
            super.setState2(state, subState)
            return
        }
        mode = state
        this.subState = subState
        when (state) {
            Companion.ACTION -> {
                // playAnimation can return null, and event listeners are attached only when it
                // does not.
                val e = playAnimation(0, milkAnimations[this.subState], false)
                when (this.subState) {
                    0, 1 -> {
                        setBucketRaised(false)
                        if (e != null) e.setListener {o,i,s,t -> onBucketOn(o,i,s,t)}
                    }
                    2, 3 -> {
                        if (e != null) e.setListener { o,i,s,t -> onMilkSound(o,i,s,t) }
                    }
                    4, 5 -> {
                        if (e != null)  e.setListener { o,i,s,t -> onBucketOff(o,i,s,t) }
                    }
                }
            }
            Companion.TURN_TO_COW -> {
                // The grandma turns only if the cow faces another way, and onWalkEnd then enters
                // state 3. Otherwise she enters state 3 at once.
                if (cow.direction != facing) {
                    facing = MathUtils.oppositeDirection(facing)
                    turn(true, "walk/0", this::onWalkEnd)
                }
                else super.setState2(3, 0)
            }
        }
    }

    /** The route node the cow is milked at. */
    val cowNodeId: Int
        get() = cowPose

    /** Where the cow stands off [cowNodeId]. */
    val cowOffset: Vector2
        get() = getOffsetVector()

    companion object {
        // These values start at 2000, which is the threshold setState2 uses to handle them here.
        const val ACTION = 2000
        const val WAIT_COW = 2001
        const val TURN_TO_COW = 2002
    }

}
