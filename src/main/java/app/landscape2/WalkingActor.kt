package app.landscape2

import app.tasks.Sound
import geom.Vector2
import graphs.Timeline
import geom.Vector3
import landscape.actor.SpineLandscapeActor
import landscape3.LandscapeView
import math.MathUtils
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

/**
 * The behaviour of a walking landscape character ([actor]): a queue of commands, each a state
 * (mode) and an argument, run one after another on every tick of the actor. The base states are
 * [MODE_WALK] and the route walks 11, 14, 15 (walk to the node of [routeGraph] given as argument,
 * shifted by the offsets [MODE_OFFSET_X] and [MODE_OFFSET_Z] queued before), [MODE_IDLE] (take the
 * next command), [MODE_WAIT] and [MODE_PAUSE] (stand for the argument, ms), [MODE_STOP] and
 * [MODE_GO] (halt after a walk, set off again), [MODE_WALK_PACE] and [MODE_RUN_PACE], [MODE_MARK]
 * and [MODE_HOLD] (stand until another command is queued), the steps 21 and 20 (stand until the
 * linked [walkers] reach the same step; after 20 the link ends); subclasses add theirs from 1000 up
 * in [setState].
 */
abstract class WalkingActor(val name: String, val actor: SpineLandscapeActor) : Script() {
    /** Where the walking speed comes from. */
    enum class SpeedMode { FIXED, BY_ANIMATION }

    /** How a turn is made: at once or by a turn animation. */
    enum class RotationMode { INSTANT, BY_ANIMATION }

    /** [onApproach] is called when the actor named [name] comes within [distance]. */
    class ApproachData(val name: String, val distance: Float) {
        var isNear = false

        /** The actor last found under [name]. */
        @get:JvmName("cachedActorValue")
        var cachedActor: SpineLandscapeActor? = null

        fun getCachedActor(): SpineLandscapeActor? = cachedActor
    }


    val landscapeView: LandscapeView
        get() = actor.landscapeView

    @get:JvmName("spineOfActor")
    val spine: SpineObject
        get() = actor.spineObject

    /** The container the actor and its helpers (carts, shadows) live in. */
    val rootSprite: DisplayContainer
        get() = actor.requireParent()

    protected val lazyRandom: Random by lazy { Random(name.hashCode() xor System.nanoTime().toInt()) }

    private var debugEnabled = false

    /** Logs the state changes. */
    val debug: Boolean
        get() = debugEnabled

    var mode = MODE_IDLE
    var subState = 0

    /** [MathUtils.RIGHT] or [MathUtils.LEFT]; the actor turns to it on [applyFacing]. */
    @set:JvmName("assignFacing")
    var facing = MathUtils.RIGHT

    /** Units a second. */
    var walkSpeed = 30f
    var runSpeed = 90f
    var speedMul = 1f
    var speedMode = SpeedMode.FIXED
    var rotationMode = RotationMode.INSTANT

    /** Seconds a stop or start takes. */
    var turnDuration = 0.5f

    /** The speed the walk animation moves the actor at, units a second. */
    var walkAnimSpeed = 1f

    val walkAnimSpeedValue: Float
        get() = walkAnimSpeed

    var velocityValue = Vector3(0f)

    /** Where [MODE_WALK] goes. */
    var targetX = 0f

    var isRunning2 = false
        private set

    val position: Vector2
        get() = Vector2(actor.worldX, actor.worldZ)

    /** The queued commands, each a state (mode) and its argument. */
    private val commands = ArrayDeque<Pair<Int, Int>>()

    /** Steps a home-in, home-out or turn has pending; starting one of those drops them, not [commands]. */
    val actionQueue = ArrayDeque<Pair<Int, Int>>()
    private val approaches = ArrayList<ApproachData>()
    private var waitLeft = 0L

    fun isDebug() = debug

    /** The name the rules of [RuleCatalog] know the behaviour by. */
    fun getId(): String = name

    fun setDebug(value: Boolean) {
        debugEnabled = value
    }

    fun setFacing(value: Int) {
        facing = value
    }

    fun addCmd(mode: Int, arg: Int = 0) {
        commands.addLast(Pair(mode, arg))
    }

    fun prependCmd(mode: Int, arg: Int = 0) {
        commands.addFirst(Pair(mode, arg))
    }

    fun clearCommands() {
        commands.clear()
    }

    fun queueCommand(mode: Int, arg: Int = 0) {
        addCmd(mode, arg)
    }

    /** Ends the current command by going to [mode]. */
    fun finishCommand(mode: Int) {
        setState(mode)
    }

    /** Whether the current or a queued command is one of [modes]. */
    fun hasCommandIn(modes: List<Int>): Boolean = mode in modes || commands.any { it.first in modes }

    /** The container the actor lives in. */
    fun getContainer(): DisplayContainer = rootSprite

    fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /** Queues the next commands once the queue has run out. */
    protected open fun refillCommands() {}

    protected open fun onApproach(data: ApproachData) {}

    protected open fun doStart() {}

    protected open fun doFinish() {}

    protected open fun onSetup() {}

    /** The walk (or run) track in the set the actor is made with: "walk/0" or "walk/default". */
    open fun getWalkAnim(): String = (if (isRunning2) "run/" else "walk/") + (actor.animationName?.substringAfter('/', "0") ?: "0")

    open fun modeName(mode: Int): String = when (mode) {
        MODE_WALK -> "WALK"
        MODE_IDLE -> "IDLE"
        MODE_WAIT -> "WAIT"
        MODE_PAUSE -> "PAUSE"
        MODE_GO -> "GO"
        MODE_STOP -> "STOP"
        MODE_WALK_PACE -> "WALK_PACE"
        MODE_RUN_PACE -> "RUN_PACE"
        MODE_MARK -> "MARK"
        MODE_HOLD -> "HOLD"
        MODE_OFFSET_X -> "OFFSET_X"
        MODE_OFFSET_Z -> "OFFSET_Z"
        else -> mode.toString()
    }

    open fun setState(mode: Int, s: Int = 0) {
        setState2(mode, s)
    }

    open fun setState2(mode: Int, data: Int = 0) {
        this.mode = mode
        subState = data
        when (mode) {
            MODE_IDLE -> {
                velocityValue.data[0] = 0f
                nextCommand()
            }
            MODE_WAIT, MODE_PAUSE -> {
                waitLeft = data.toLong()
                velocityValue.data[0] = 0f
            }
            MODE_STOP, MODE_HOLD -> {
                stopWalk()
                if (mode == MODE_STOP) setState(MODE_IDLE)
            }
            MODE_GO, MODE_MARK -> setState(MODE_IDLE)
            MODE_WALK_PACE -> {
                stopRunning()
                setState(MODE_IDLE)
            }
            MODE_RUN_PACE -> {
                startRunning()
                setState(MODE_IDLE)
            }
            MODE_WALK, 11, 14, 15 -> {
                val p = routeGraph.getNode(data).position
                targetX = p.x + origin.x + offsetX
                targetZ = p.y + origin.y + offsetZ
                offsetX = 0f
                offsetZ = 0f
                this.mode = MODE_WALK
                headForTarget()
            }
            MODE_OFFSET_X -> {
                offsetX = data.toFloat()
                setState(MODE_IDLE)
            }
            MODE_OFFSET_Z -> {
                offsetZ = data.toFloat()
                setState(MODE_IDLE)
            }
            MODE_FINISH -> finish()
            20, 21 -> if (walkers.all { it.mode == mode }) {
                if (mode == 20) onEvent.toList().forEach { it() } else (walkers + this).forEach { it.setState(MODE_IDLE) }
            }
        }
    }

    /** Goes on at the walking pace, the counterpart of [startRunning]. */
    fun startWalking() {
        stopRunning()
        headForTarget()
    }

    private fun headForTarget() {
        if (abs(targetX - actor.worldX) > ARRIVE_DISTANCE) {
            facing = MathUtils.directionFromSign(targetX - actor.worldX)
            applyFacing()
        }
        playAnimation(0, getWalkAnim(), true)
    }

    fun stopWalk() {
        velocityValue.data[0] = 0f
    }

    fun startRunning() {
        isRunning2 = true
        moveMode = "run"
    }

    fun stopRunning() {
        isRunning2 = false
        moveMode = "walk"
    }

    fun applyFacing() {
        if (actor.direction == facing) return
        actor.direction = facing
        onChangeDirection()
    }

    /** Turns the actor to [facing], by its flip animation when [animate] and one is found. */
    fun updateDirection(animate: Boolean = true) {
        if (animate && actor.direction != facing) {
            val flip = getFlipAnimation(trackAnims[0], false)
            if (flip != null) playAnimation(0, flip, false, false, true)
        }
        applyFacing()
    }

    /**
     * Eases the velocity toward [target] (units a second) over about [time] seconds, frame-rate
     * independent, and moves the actor by it for [dt] seconds.
     */
    fun applyForce(target: Vector2, time: Float, dt: Float) {
        val k = 1f - exp(-dt / time.coerceAtLeast(0.001f))
        val v = velocityValue.data
        v[0] += (target[0] - v[0]) * k
        v[2] += (target[1] - v[2]) * k
        actor.worldX += v[0] * dt
        actor.worldZ += v[2] * dt
    }

    /** Units a second; [SpeedMode.BY_ANIMATION] runs as much faster than [walkSpeed] as [runSpeed] is than [walkAnimSpeed]. */
    open fun getCurrentSpeed(): Float = when {
        !isRunning2 -> walkSpeed
        speedMode == SpeedMode.BY_ANIMATION -> walkSpeed * runSpeed / walkAnimSpeed
        else -> runSpeed
    } * speedMul

    /** Advances the behaviour by [dt] ms. */
    open fun update(dt: Long) {
        val seconds = dt / 1000f
        when (mode) {
            MODE_WAIT, MODE_PAUSE -> {
                waitLeft -= dt
                if (waitLeft <= 0) setState(MODE_IDLE)
            }
            MODE_HOLD -> if (commands.isNotEmpty()) setState(MODE_IDLE)
            MODE_IDLE -> nextCommand()
            MODE_WALK -> walk(seconds)
        }
        checkApproaches()
        elapsedMs += dt
        updateAnimation(dt)
    }

    private fun walk(dt: Float) {
        val dx = targetX - actor.worldX
        val step = getCurrentSpeed() * dt
        if (!targetZ.isNaN()) {
            actor.worldZ += (targetZ - actor.worldZ).coerceIn(-step, step)
        }
        if (abs(dx) <= maxOf(step, ARRIVE_DISTANCE)) {
            actor.worldX = targetX
            if (!targetZ.isNaN()) actor.worldZ = targetZ
            onRouteStep(subState)
            setState(MODE_IDLE)
            return
        }
        // The walk heads for its target, even when the facing was changed on the way.
        if (facing != MathUtils.directionFromSign(dx)) {
            facing = MathUtils.directionFromSign(dx)
            applyFacing()
        }
        val sign = MathUtils.directionSign(facing).toFloat()
        velocityValue.data[0] = getCurrentSpeed() * sign
        actor.worldX += step * sign
    }

    private var targetZ = Float.NaN
    private var offsetX = 0f
    private var offsetZ = 0f

    private fun nextCommand() {
        if (commands.isEmpty()) {
            val thinking = callback
            if (thinking != null) thinking(this) else refillCommands()
        }
        val cmd = commands.removeFirstOrNull() ?: return
        setState(cmd.first, cmd.second)
    }

    private fun checkApproaches() {
        if (approaches.isEmpty()) return
        val parent = actor.parent ?: return
        for (data in approaches) {
            val other = parent.children.firstOrNull { it !== actor && it.name == data.name } as SpineLandscapeActor?
            if (other != null) data.cachedActor = other
            val near = other != null &&
                abs(other.worldX - actor.worldX) + abs(other.worldZ - actor.worldZ) < data.distance
            if (near && !data.isNear) {
                data.isNear = true
                onApproach(data)
            } else if (!near) {
                data.isNear = false
            }
        }
    }

    override fun onStart() {
        onSetup()
        onInit()
        updateVisibility()
        onEnable()
        doStart()
        if (mode == MODE_IDLE) nextCommand()
    }

    override fun onStop() {
        doFinish()
        onEvent.toList().forEach { it() }
        reset()
        disposeHiddenItems()
    }

    override fun onCancel() {
        doFinish()
        onEvent.toList().forEach { it() }
        reset()
        disposeHiddenItems()
    }

    /** Disposes the items of [loadSkeleton] the scene left hidden; those it shows and keeps stay. */
    private fun disposeHiddenItems() {
        items.filter { !it.isVisible && !it.isDisposed }.forEach { it.dispose() }
        items.clear()
    }

    override fun doTick(dt: Long) {
        update(dt)
    }

    /** A skeleton or actor attached to a slot of [spine], kept so it can be moved to another slot. */
    class Attachment(
        var slot: String,
        var bone: String,
        val width: Float,
        val height: Float,
        val angle: Float,
        val startOffsetX: Float,
        val startOffsetY: Float,
        val offsetX: Float,
        val offsetY: Float,
        val pivotOffset: Float,
        val full: Boolean,
        val spineObject: SpineObject?,
    )

    /** True while the behaviour runs. */
    val active: Boolean
        get() = isRunning

    /** The graph the actor walks on. */
    @get:JvmName("routeGraphValue")
    @set:JvmName("assignRouteGraph")
    lateinit var routeGraph: Timeline

    fun getRouteGraph(): Timeline = routeGraph

    /** "walk" or "run": the folder of the moving animations. */
    @get:JvmName("moveModeValue")
    @set:JvmName("assignMoveMode")
    var moveMode = "walk"

    fun getMoveMode(): String = moveMode

    fun setMoveMode(value: String) {
        moveMode = value
    }

    @get:JvmName("velocityVector")
    @set:JvmName("assignVelocity")
    var velocity: Vector3
        get() = velocityValue
        set(value) {
            velocityValue = value
        }

    fun getVelocity(): Vector3 = velocityValue

    fun setVelocity(value: Vector3) {
        velocityValue = value
    }

    val worldPosition: Vector2
        get() = Vector2(actor.worldX, actor.worldZ)

    /** 1 walks straight; 2 turns along an arc of [turnRadius]. */
    @set:JvmName("assignDirectionMode")
    var directionMode = 1

    @set:JvmName("assignTurnRadius")
    var turnRadius = 0f

    @set:JvmName("assignTurnAngleStart")
    var turnAngleStart = 0f

    @set:JvmName("assignTurnAngleEnd")
    var turnAngleEnd = 0f

    @set:JvmName("assignTurnDecel")
    var turnDecel = 0f

    var gravityOn = true

    fun setDirectionMode(value: Int) {
        directionMode = value
    }

    fun setTurnRadius(value: Float) {
        turnRadius = value
    }

    fun setTurnAngleStart(value: Float) {
        turnAngleStart = value
    }

    fun setTurnAngleEnd(value: Float) {
        turnAngleEnd = value
    }

    fun setTurnDecel(value: Float) {
        turnDecel = value
    }

    fun setTurnDurationValue(value: Float) {
        turnDuration = value
    }

    /** The actors this one walks with; a linked pair lists each other. */
    val walkers = ArrayList<WalkingActor>()

    /** Called when the behaviour stops or is cancelled. */
    val onEvent = ArrayList<() -> Unit>()

    private var callback: ((WalkingActor) -> Unit)? = null

    /** [value] queues the commands whenever the queue runs out, instead of [refillCommands]. */
    fun setCallback(value: (WalkingActor) -> Unit) {
        callback = value
    }

    /** Drops the callback if it is [value]; true when it was. */
    fun clearCallbackIfMatch(value: (WalkingActor) -> Unit): Boolean {
        if (callback != value) return false
        callback = null
        return true
    }

    /** Drops the queued commands. */
    fun resetScript() {
        commands.clear()
    }

    fun addStep(mode: Int) {
        addCmd(mode)
    }

    fun pushCmd(mode: Int, arg: Int) {
        addCmd(mode, arg)
    }

    fun removeCmd(predicate: (Pair<Int, Int>) -> Boolean) {
        commands.removeAll(predicate)
    }

    private var elapsedMs = 0L

    /** Seconds the behaviour has run. */
    @get:JvmName("elapsedSeconds")
    val elapsedTime: Float
        get() = elapsedMs / 1000f

    fun getElapsedTime(): Float = elapsedTime

    fun isDebugEnabled(): Boolean = debug

    /** The animation last started on each track; "" when the track is stopped. */
    @get:JvmName("trackAnimNames")
    val trackAnims = Array(TRACK_COUNT) { "" }

    fun getTrackAnims(): Array<String> = trackAnims

    private val entries = arrayOfNulls<SpineTrackEntry>(TRACK_COUNT)

    /** The entry last started on each track. */
    @get:JvmName("trackEntries")
    val tracks: Array<SpineTrackEntry?>
        get() = entries

    fun getTracks(): Array<SpineTrackEntry?> = entries

    /**
     * Plays [name] on track [trackIndex]. [queue] adds it after the track's current entry, [delay]
     * seconds later; otherwise it replaces the entry, mixed over [getTransitionDuration]. An
     * animation already playing there is kept unless [restart]. Null when the skeleton has no
     * such animation.
     */
    open fun playAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean = false, restart: Boolean = false, delay: Float = 0f): SpineTrackEntry? {
        val current = entries[trackIndex]
        if (!queue && !restart && trackAnims[trackIndex] == name && current != null && !current.isComplete) {
            return current
        }
        if (!spine.state.hasAnimation(name)) return null
        val mix = getTransitionDuration(trackAnims[trackIndex], name)
        val entry = if (queue) {
            spine.state.addAnimation(trackIndex, name, loop, delay)
        } else {
            spine.state.setAnimation(trackIndex, name, loop)
        }
        entry.setMixDuration(mix)
        entry.setTimeScale(getSpeedFactor(trackIndex, name))
        entries[trackIndex] = entry
        trackAnims[trackIndex] = name
        return entry
    }

    /** Fades track [trackIndex] out over [mix] seconds. */
    open fun stopAnimation(trackIndex: Int, mix: Float = DEFAULT_MIX) {
        if (trackAnims[trackIndex].isEmpty() && entries[trackIndex] == null) return
        spine.state.setEmptyAnimation(trackIndex, mix)
        entries[trackIndex] = null
        trackAnims[trackIndex] = ""
    }

    /** Stops every track but the body's. */
    open fun clearPose() {
        for (i in 1 until TRACK_COUNT) stopAnimation(i, 0f)
    }

    /** Seconds the mix from [cur] to [next] takes. */
    protected open fun getTransitionDuration(cur: String, next: String): Float = DEFAULT_MIX

    /** How fast [name] plays on track [trackIndex], 1 being its own pace. */
    protected open fun getSpeedFactor(trackIndex: Int, name: String): Float = 1f

    /** Playing time of [name] in ms; 0 for an unknown animation. */
    fun getAnimationDuration(name: String): Int {
        val entry = entries.firstOrNull { it != null && it.animationName == name } ?: return 0
        return (entry.trackDuration * 1000).toInt()
    }

    /** The turn animation from [walkAnim], or back to it when [flipBack]; null to turn at once. */
    protected open fun getFlipAnimation(walkAnim: String, flipBack: Boolean): String? {
        val anim = if (flipBack) "rotation/0" else "rotation/" + walkAnim.substringAfter('/')
        return if (spine.state.hasAnimation(anim)) anim else null
    }

    /** Whether [anim] leads from one pose into another. */
    fun isTransition(anim: String): Boolean = anim.contains("_to_") || anim.startsWith("rotation_walk/")

    /** Plays the turn from [walkAnim] and calls [onDone] when it ends (at once without one). */
    fun turn(flipBack: Boolean, walkAnim: String, onDone: () -> Unit) {
        val anim = getFlipAnimation(walkAnim, flipBack)
        val entry = if (anim == null) null else playAnimation(0, anim, false, false, true)
        if (entry == null) onDone() else entry.runOnComplete(onDone)
    }

    /** The skeletons and actors attached to slots, by item name. */
    val attachments = HashMap<String, Attachment>()

    /** Attaches the item skeleton [name] to [slot], following [bone]. */
    fun attachSkeleton(slot: String, bone: String, width: Float, height: Float, angle: Float, startOffsetX: Float, startOffsetY: Float, offsetX: Float, offsetY: Float, pivotOffset: Float, full: Boolean, name: String) {
        spine.attachSkeletonToSlot(slot, bone, width, height, angle, startOffsetX, startOffsetY, offsetX, offsetY, pivotOffset, full, name)
        attachments[name] = Attachment(slot, bone, width, height, angle, startOffsetX, startOffsetY, offsetX, offsetY, pivotOffset, full, null)
    }

    /** Attaches the skeleton of [item] to [slot]; the item is hidden, the hand draws it. */
    fun attachActor(slot: String, bone: String, width: Float, height: Float, angle: Float, startOffsetX: Float, startOffsetY: Float, offsetX: Float, offsetY: Float, pivotOffset: Float, full: Boolean, item: SpineLandscapeActor) {
        val skeleton = item.spineObject
        spine.attachSkeletonToSlot(slot, bone, width, height, angle, startOffsetX, startOffsetY, offsetX, offsetY, pivotOffset, full, skeleton)
        item.isVisible = false
        attachments[item.name ?: slot] = Attachment(slot, bone, width, height, angle, startOffsetX, startOffsetY, offsetX, offsetY, pivotOffset, full, skeleton)
    }

    fun detachSkeleton(name: String, slot: String) {
        spine.removeSkeletonFromSlot(slot)
        attachments.remove(name)
    }

    /** Plays the sound file [name] from where the actor stands. */
    fun playSound(name: String): Sound? {
        val sound = soundFile(name) ?: return null
        positionSound(sound)
        sound.play()
        return sound
    }

    /** The sound file [name] of the landscape's sounds; null when the landscape has no sound. */
    fun soundFile(name: String): Sound? {
        val manager = landscapeView.context.soundManager ?: return null
        return manager.getSound(if (name.contains('.')) name else "$name.ogg")
    }

    /** Pans [sound] to the actor's place on the screen. */
    fun positionSound(sound: Sound?) {
        sound ?: return
        if (actor.stage == null) return
        sound.setPan(actor.soundPan)
    }

    /** Resets the behaviour to its start: no commands, the hooks' own state. */
    open fun reset() {
        commands.clear()
        onReset()
    }

    protected open fun onReset() {}

    protected open fun onInit() {}

    protected open fun onEnable() {}

    /** Shows or hides the actor for its start mode. */
    protected open fun updateVisibility() {}

    /** Advances the animations by [timeDelta] ms. */
    protected open fun updateAnimation(timeDelta: Long) {}

    /** Called when the actor turns to the other side. */
    protected open fun onChangeDirection() {}

    /** Plays [name] on [trackIndex]; [forcePlay] queues it after the current entry, [resetTime] restarts it. */
    fun setAnimation(trackIndex: Int, name: String, loop: Boolean, forcePlay: Boolean = false, resetTime: Boolean = false): SpineTrackEntry? =
        playAnimation(trackIndex, name, loop, forcePlay, resetTime)

    /** Stops every track at once. */
    fun clearAllTracks() {
        spine.state.clearTracks()
        entries.fill(null)
        trackAnims.fill("")
    }

    /** Stands still and drops the body animation, for a scripted scene to start from. */
    fun setIdleMode() {
        velocityValue = Vector3(0f)
        clearPose()
    }

    /** The actor's entries paired with the door's, for each pass through the house door. */
    val walkHistory = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /**
     * Keeps the current state until the entry on [trackIndex] completes, then runs [onComplete]
     * and takes the next command.
     */
    fun simpleStateUpdate(trackIndex: Int, dt: Float, onComplete: (() -> Unit)? = null) {
        val entry = entries[trackIndex]
        if (entry != null && !entry.isComplete) return
        onComplete?.invoke()
        setState(MODE_IDLE)
    }

    /** As [simpleStateUpdate], standing still while the entry plays. */
    fun simpleStateUpdateWait(trackIndex: Int, dt: Float, onComplete: (() -> Unit)? = null) {
        velocityValue.data[0] = 0f
        velocityValue.data[2] = 0f
        simpleStateUpdate(trackIndex, dt, onComplete)
    }

    /** Moves the actor by its velocity for [dt] seconds until [isDone], then takes the next command. */
    fun moveWithPredicate(dt: Float, isDone: () -> Boolean) {
        actor.worldX += velocityValue.data[0] * dt
        actor.worldZ += velocityValue.data[2] * dt
        if (isDone()) setState(MODE_IDLE)
    }

    /** The point of the ground plane ([p] = world x, z) on the landscape's image. */
    fun toImageSpace2(p: Vector2): Vector2 {
        val projector = landscapeView.projector
        return Vector2(projector.projectX(p.data[0], p.data[1]), projector.projectY(0f, p.data[1]))
    }

    /** The world point (x, y, z) of the ground under the image point [p]. */
    fun imageToWorld(p: Vector2): Vector3 {
        val projector = landscapeView.projector
        val z = actor.worldZ
        return Vector3(projector.unprojectX(p.data[0], z), projector.unprojectY(p.data[1], z), z)
    }

    /** The item actors [loadSkeleton] made. */
    private val items = ArrayList<SpineLandscapeActor>()

    /**
     * A new actor of the item skeleton [name] playing [animName], scaled by [scale] and put beside
     * this one, hidden until the scene shows it; [onLoaded] runs once its skeleton has loaded.
     */
    fun loadSkeleton(name: String, animName: String, scale: Float, onLoaded: (SpineLandscapeActor) -> Unit): SpineLandscapeActor {
        val item = SpineLandscapeActor(landscapeView)
        item.name = name
        item.assetName = name
        item.folderPath = name
        item.extraFiles = arrayOf("$name.skel")
        item.animationName = animName
        item.scale = scale
        item.isVisible = false
        rootSprite.addChild(item)
        items.add(item)
        item.load { loaded, isSuccess ->
            if (isSuccess) onLoaded(loaded)
        }
        return item
    }

    /** How much faster than its own pace the actor's scripted moves run. */
    open fun getSpeedScale(): Float = 1f

    /** The animations moving the actor along the ground. */
    open fun getWalkSet(): Set<String> = setOf("walk/0", "run/0", "walk/default", "run/default")

    /** Where the (0, 0) of [routeGraph] lies in the world (x, z). */
    val origin = Vector2(0f, 0f)

    /** Called when the actor reaches node [routeNodeIndex] of [routeGraph]. */
    protected open fun onRouteStep(routeNodeIndex: Int) {}

    /** Moves the actor forward at [getCurrentSpeed] while the entry on [trackIndex] plays, then takes the next command. */
    fun moveAlongTrack(trackIndex: Int, dt: Float) {
        actor.worldX += getCurrentSpeed() * MathUtils.directionSign(facing) * dt
        simpleStateUpdate(trackIndex, dt)
    }

    /** Queues the walk from node [from] of [routeGraph] on to node [to]. */
    fun addRouteBetween(from: Int, to: Int) {
        if (from != to) addCmd(MODE_WALK, to)
    }

    private var layer = 0
    private var bodyScale = 1f
    private var stepDistance = 0f
    private var stepRatio = 1f
    private var turnScale = 1f
    private var acceleration = 0f

    /** The draw layer of the actor among the characters. */
    fun setLayer(value: Int) {
        layer = value
    }

    fun setScale(value: Float) {
        bodyScale = value
    }

    /** The ground one step clip carries the actor over. */
    fun setStepDistance(value: Float) {
        stepDistance = value
    }

    fun setStepRatio(value: Float) {
        stepRatio = value
    }

    /** The speed of the walk clips. */
    fun setAnimationScale(value: Float) {
        walkAnimSpeed = value
    }

    fun setTurnScale(value: Float) {
        turnScale = value
    }

    fun setAcceleration(value: Float) {
        acceleration = value
    }

    companion object {
        const val MODE_WALK = 1
        const val MODE_IDLE = 3
        const val MODE_PAUSE = 2
        const val MODE_WAIT = 4
        const val MODE_FINISH = 5
        const val MODE_GO = 6
        const val MODE_STOP = 7
        const val MODE_WALK_PACE = 8
        const val MODE_RUN_PACE = 9

        /** A step whose switch (the argument, 1 on, 0 off) nothing in the cut reads. */
        const val MODE_MARK = 17
        const val MODE_HOLD = 19
        const val MODE_OFFSET_X = 12
        const val MODE_OFFSET_Z = 13

        /** Closer than this counts as arrived. */
        private const val ARRIVE_DISTANCE = 0.5f

        /** Tracks: 0 body, 1-2 hands, 3 head, 4 head look, 5 steps. */
        const val TRACK_COUNT = 6

        const val DEFAULT_MIX = 0.2f

        fun isWalkState(mode: Int): Boolean = mode == MODE_WALK || mode == 11 || mode == 14 || mode == 15
    }

    /** Queues the walk to node [to] of [routeGraph]: 1 when queued, 0 when the graph has no such node. */
    fun tryRouteTo(to: Int): Int {
        if (routeGraph.getNodes()[to] == null) return 0
        addCmd(MODE_WALK, to)
        return 1
    }

    fun setRouteGraph(value: Timeline) {
        routeGraph = value
    }

    /** Adds [impulse] (x, z units a second) to the velocity; [duration] is the seconds it lasts. */
    fun addImpulse(impulse: Vector2, duration: Float) {
        velocityValue.data[0] += impulse[0]
        velocityValue.data[2] += impulse[1]
    }

    /** Shows the actor as set up so far: turned to [facing]. */
    fun refresh() {
        applyFacing()
    }

    /** Loops the overlay animation [name] (a skin of lights, dirt...) on track [trackIndex]. */
    fun applySkin(trackIndex: Int, name: String) {
        playAnimation(trackIndex, name, true)
    }

    /** Which set of walk clips the actor uses. */
    @get:JvmName("walkSetIndex")
    var walkSet = 1

    /** Seconds a turn takes. */
    var turnDurationValue: Float
        get() = turnDuration
        @JvmName("assignTurnDurationValue")
        set(value) {
            turnDuration = value
        }

    /** How far ahead the actor keeps from the one it follows. */
    var distance = 0f

    /** The turn animations of the moving folders. */
    val turnAnimList = listOf("walk/turn", "run/turn")

    /** The angle in the name of the walk animation [anim] ("walk/45" gives 45); 0 when it has none. */
    fun angleOf(anim: String): Int = anim.substringAfterLast('/').filter { it.isDigit() }.toIntOrNull() ?: 0

    /** The animations played between the walk animations [cur] and [next]; null to blend them. */
    protected open fun getFlipAnimations(cur: String, next: String): Array<String>? = null

    /**
     * Plays [name] on [trackIndex], after the flip animations between two walk animations;
     * [restart] plays it again even when it is already playing.
     */
    fun transitionAnimation(trackIndex: Int, name: String, loop: Boolean, restart: Boolean = false): SpineTrackEntry? {
        val cur = trackAnims[trackIndex]
        val walks = getWalkSet()
        val flips = if (cur in walks && name in walks) getFlipAnimations(cur, name) else null
        if (flips == null) return playAnimation(trackIndex, name, loop, false, restart)
        for ((i, flip) in flips.withIndex()) playAnimation(trackIndex, flip, false, i > 0, true)
        return playAnimation(trackIndex, name, loop, true, true)
    }

    /** As [simpleStateUpdate]: [onTurn] runs when the entry on [trackIndex] completes. */
    fun invokeOnTurn(trackIndex: Int, dt: Float, onTurn: () -> Unit) {
        simpleStateUpdate(trackIndex, dt, onTurn)
    }

    /** Eases the velocity toward [target] over [time] seconds while the actor waits out its animation. */
    fun simpleStateUpdateWait(target: Vector3, time: Float, dt: Float) {
        applyForce(Vector2(target[0], target[2]), time, dt)
    }

    /** Where [MODE_WALK] goes (x, z). */
    val walkTarget: Vector2
        get() = Vector2(targetX, targetZ)

    /** Puts the actor on node [id] of [routeGraph]. */
    fun placeAtNode(id: Int) {
        val p = routeGraph.getNode(id).position
        actor.worldX = p.x + origin.x
        actor.worldZ = p.y + origin.y
    }

    /** The animations played on the body's track that the other tracks play over. */
    open fun getBodyAnimations(): Set<String> = getWalkSet()
}
