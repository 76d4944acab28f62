package app.landscape2

import geom.Vector2
import geom.Vector3
import landscape.actor.SpineLandscapeActor
import landscape3.LandscapeView
import math.MathUtils
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.spine.SpineObject
import script.Script
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

/**
 * The behaviour of a walking landscape character ([actor]): a queue of commands, each a state
 * (mode) and an argument, run one after another on every tick of the actor. The base states are
 * [MODE_WALK] (walk to [targetX]), [MODE_IDLE] (take the next command), [MODE_WAIT] (stand for the
 * argument, ms) and [MODE_WALK_BY] (walk the argument along x); subclasses add theirs from 1000
 * up in [setState].
 */
abstract class WalkingActor(val name: String, val actor: SpineLandscapeActor) : Script() {
    /** Where the walking speed comes from. */
    enum class SpeedMode { FIXED, BY_ANIMATION }

    /** How a turn is made: at once or by a turn animation. */
    enum class RotationMode { INSTANT, BY_ANIMATION }

    /** [onApproach] is called when the actor named [name] comes within [distance]. */
    class ApproachData(val name: String, val distance: Float) {
        var isNear = false
    }

    private class Cmd(val mode: Int, val arg: Int)

    val landscapeView: LandscapeView
        get() = actor.landscapeView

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

    /** How fast the walk animation plays, 1 being its own pace. */
    var walkAnimSpeed = 1f

    /** The speed the walk animation moves the actor at, units a second. */
    val walkAnimSpeedValue: Float
        get() = walkSpeed * walkAnimSpeed

    var velocityValue = Vector3(0f)

    /** Where [MODE_WALK] goes. */
    var targetX = 0f

    var isRunning2 = false
        private set

    val position: Vector2
        get() = Vector2(actor.worldX, actor.worldZ)

    private val commands = ArrayDeque<Cmd>()
    private val approaches = ArrayList<ApproachData>()
    private var waitLeft = 0L
    private var lastTime = -1L

    fun isDebug() = debug

    fun setDebug(value: Boolean) {
        debugEnabled = value
    }

    fun setFacing(value: Int) {
        facing = value
    }

    fun addCmd(mode: Int, arg: Int = 0) {
        commands.addLast(Cmd(mode, arg))
    }

    fun prependCmd(mode: Int, arg: Int = 0) {
        commands.addFirst(Cmd(mode, arg))
    }

    fun clearCommands() {
        commands.clear()
    }

    fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /** Queues the next commands once the queue has run out. */
    protected open fun refillCommands() {}

    protected open fun onApproach(data: ApproachData) {}

    protected open fun doStart() {}

    protected open fun doFinish() {}

    protected open fun onSetup() {}

    open fun getWalkAnim(): String = if (isRunning2) "run/0" else "walk/0"

    open fun modeName(mode: Int): String = when (mode) {
        MODE_WALK -> "WALK"
        MODE_IDLE -> "IDLE"
        MODE_WAIT -> "WAIT"
        MODE_WALK_BY -> "WALK_BY"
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
            MODE_WAIT -> {
                waitLeft = data.toLong()
                velocityValue.data[0] = 0f
            }
            MODE_WALK -> startWalking()
            MODE_WALK_BY -> {
                targetX = actor.worldX + data
                this.mode = MODE_WALK
                startWalking()
            }
        }
    }

    fun startWalking() {
        if (abs(targetX - actor.worldX) > ARRIVE_DISTANCE) {
            facing = MathUtils.directionFromSign(targetX - actor.worldX)
            applyFacing()
        }
        spine.state.setAnimation(0, getWalkAnim(), true)
    }

    fun stopWalk() {
        velocityValue.data[0] = 0f
    }

    fun startRunning() {
        isRunning2 = true
    }

    fun stopRunning() {
        isRunning2 = false
    }

    fun applyFacing() {
        actor.direction = facing
    }

    fun updateDirection() {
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

    open fun getCurrentSpeed(): Float = (if (isRunning2) runSpeed else walkSpeed) * speedMul

    /** Advances the behaviour by [dt] ms. */
    open fun update(dt: Long) {
        val seconds = dt / 1000f
        when (mode) {
            MODE_WAIT -> {
                waitLeft -= dt
                if (waitLeft <= 0) setState(MODE_IDLE)
            }
            MODE_WALK -> walk(seconds)
        }
        checkApproaches()
    }

    private fun walk(dt: Float) {
        val dx = targetX - actor.worldX
        val step = getCurrentSpeed() * dt
        if (abs(dx) <= maxOf(step, ARRIVE_DISTANCE)) {
            actor.worldX = targetX
            setState(MODE_IDLE)
            return
        }
        val sign = MathUtils.directionSign(facing).toFloat()
        velocityValue.data[0] = getCurrentSpeed() * sign
        actor.worldX += step * sign
    }

    private fun nextCommand() {
        if (commands.isEmpty()) refillCommands()
        val cmd = commands.removeFirstOrNull() ?: return
        setState(cmd.mode, cmd.arg)
    }

    private fun checkApproaches() {
        if (approaches.isEmpty()) return
        val parent = actor.parent ?: return
        for (data in approaches) {
            val other = parent.children.firstOrNull { it !== actor && it.name == data.name } as SpineLandscapeActor?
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
        doStart()
        if (mode == MODE_IDLE) nextCommand()
    }

    override fun onStop() {
        doFinish()
    }

    override fun onCancel() {
        doFinish()
    }

    override fun doTick(time: Long) {
        val dt = if (lastTime < 0) 0L else time - lastTime
        lastTime = time
        update(dt)
    }

    companion object {
        const val MODE_WALK = 1
        const val MODE_IDLE = 3
        const val MODE_WAIT = 4
        const val MODE_WALK_BY = 12

        /** Closer than this counts as arrived. */
        private const val ARRIVE_DISTANCE = 0.5f

        fun isWalkState(mode: Int): Boolean = mode == MODE_WALK || mode == MODE_WALK_BY
    }
}
