/*
 * Runs a grandpa sunbathing scene on a Spine actor. updateVisibility picks one of three spots,
 * queues the commands to place or walk the actor there and starts sunbathing, then listens for the
 * rain event. refillCommands chooses weighted idle or rotation commands. It switches to the stop
 * sequence once rain has been seen or 120 seconds have passed, rotating back first if the actor is
 * lying on its stomach. setState maps each of the seven commands to one clip in sunbatheAnims and
 * stops the actor's movement.
 */
package grandpa

import util.WeightedPicker
import landscape.actor.SpineLandscapeActor
import geom.Vector2
import events.EventBus
import core.DebugFlags
import core.Log

class GrandpaSunbathe private constructor(controller: VillageHorseBehavior, actor: SpineLandscapeActor, flags: Int = 0) :
    GrandpaScene("grandpa_sunbathe", controller, actor, flags), EventBus.EventListener {
    /**
     * Set by the rain event, and this class only ever sets it to true.
     */
    private var rainActive = false
    /**
     * Every sunbathe clip plays at 0.75 divided by speedScale. For example, a speedScale of 1.5
     * gives 0.5.
     */
    private val animSpeed = 0.75f / speedScale

    init {
        directionMode = 1
    }

    override fun getFlipAnimation(walkAnim:String, reverse: Boolean): String? {
        // sunbatheAnims[1] is sunbathe/end. In reverse it flips via rotation/0, and going forward
        // it has no flip animation.
        if (walkAnim == sunbatheAnims[1]) {
            return if (reverse) "rotation/0" else null
        }

        return super.getFlipAnimation(walkAnim, reverse)
    }

    override fun refillCommands() {
            // The actor counts as rotated while track 0 is on the stomach idle or the rotation
            // clip. Any command queued from that pose starts from that pose.
            val isRotating = trackAnims[0] in arrayOf("sunbathe/idle_stomach", "sunbathe/rotation")

            if (rainActive || elapsedTime > 120f) {
                // A rotated actor turns back with CMD_ROTATION_FROM before the stop sequence
                // begins.
                if (isRotating) {
                    addCmd(CMD_ROTATION_FROM, 0)
                }

                addCmd(CMD_SUNBATHE_STOP, 0)
                addCmd(14, 2)
                addCmd(18)
                addCmd(500, 0)
                addCmd(5, 0)
            } else {
                if (isRotating) {
                    // Weights 3 and 1 give a 75% chance to stay on the stomach and 25% to rotate
                    // back.
                    when (WeightedPicker(arrayOf(Pair(3f, 0), Pair(1f, 1))).pick()) {
                        0 -> addCmd(CMD_ROTATION_IDLE, 0)
                        else -> addCmd(CMD_ROTATION_FROM, 0)
                    }
                } else {
                    // Weights 2, 2 and 1 give 40% for each normal idle and 20% for turning onto
                    // the stomach.
                    when (WeightedPicker(arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2))).pick()) {
                        0 -> addCmd(CMD_IDLE_1, 0)
                        1 -> addCmd(CMD_IDLE_2, 0)
                        else -> addCmd(CMD_ROTATION_TO, 0)
                    }
                }
            }
    }

    override fun shouldPlayHead(baseAnim: String): Boolean {
        // The head animation is skipped for the stomach and rotation clips.
        if (baseAnim in arrayOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")) {
            return false
        }

        return super.shouldPlayHead(baseAnim)
    }

    override fun modeName(mode: Int): String {
        return when (mode) {
            CMD_SUNBATHE_START -> "SUNBATHE_START"
            CMD_SUNBATHE_STOP -> "SUNBATHE_STOP"
            CMD_IDLE_1 -> "IDLE_1"
            CMD_IDLE_2 -> "IDLE_2"
            CMD_ROTATION_IDLE -> "IDLE_FLIPPED"
            CMD_ROTATION_TO -> "ROTATION_TO"
            CMD_ROTATION_FROM -> "ROTATION_FROM"
            else -> super.modeName(mode)
        }
    }

    override fun onReset() {
        super.onReset()

        // Removes the rain listener that updateVisibility adds, so a reset scene stops reacting to
        // rain.
        timeline.removeListener(this)
    }

    override fun updateVisibility() {
        // distance is a random value in [0.4, 0.6). It scales the offset for the chosen spot.
        val distance = (0.4f + lazyRandom.nextFloat() * 0.2f)
        val node = lazyRandom.nextInt(3)
        val place: Vector2
        val startNode: Int
        when (node) {
            0 -> {
                startNode = 0
                // The offset is the sum of node 0 and node 2 positions times distance. It is added
                // to the start node's position, or sent as commands 12 and 13 after negation.
                place = (routeGraph.node(0).position() + routeGraph.node(2).position()) * distance
            }

            1 -> {
                startNode = 1
                place = (routeGraph.node(1).position() + routeGraph.node(3).position()) * distance
            }

            else -> {
                startNode = 0
                // The third spot uses a fixed offset. A distance of 0.5 gives (50, 40) from node
                // 0.
                place = Vector2(50f, distance * 80f)
            }
        }

        addCmd(1001, 0)
        addCmd(1003, 0)

        // With flag 1 the actor is placed at once, and facing 2 is set for spots that start from
        // node 0.
        if (hasFlag(1)) {
            val worldPos = routeGraph.node(startNode).position() + place
            actor.worldX = worldPos.data[0]
            actor.worldZ = worldPos.data[1]

            if (startNode == 0) {
                setFacing(2)
            }
        } else {
            addCmd(18)
            addCmd(501)

            if (startNode == 1) {
                addCmd(1, 3)
            }

            // The offsets are negated and truncated to Int before being queued, so fractions are
            // lost.
            addCmd(12, -place.data[0].toInt())
            addCmd(13, -place.data[1].toInt())
            addCmd(11, startNode)
        }

        addCmd(CMD_SUNBATHE_START, 0)
        super.updateVisibility()

        // The listener is added only after the commands are queued and the base visibility update
        // has run.
        timeline.addListener("rain", this)
    }

    override fun updateAnimation(timeMs: Long) {
        super.updateAnimation(timeMs)
        val dt = timeMs / 1000f
        when (mode) {
            CMD_SUNBATHE_START,
            CMD_SUNBATHE_STOP,
            CMD_IDLE_1,
            CMD_IDLE_2,
            CMD_ROTATION_IDLE,
            CMD_ROTATION_TO,
            CMD_ROTATION_FROM -> {
                updateTrack1(0, dt)
            }
        }
    }

    override fun onEvent(event: Any) {
        // Every event is cast to EventBus.Event. Only the "rain" type has an effect, and
        // refillCommands reads that effect on its next call.
        if ((event as EventBus.Event).type == "rain") {
            rainActive = true
        }
    }

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        if (name in sunbatheAnims) {
            return animSpeed
        }

        return super.getSpeedFactor(trackIndex, name)
    }

    override fun setState(mode: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===${actor.getName()}.setState(${modeName(mode)}, $subState)")
        }
        // states below 2000 are handled by the base scene
        if (mode < 2000) {
            super.setState(mode, subState)
            return
        }
        this.mode = mode
        this.subState = subState

        when (mode) {
            CMD_SUNBATHE_START,
            CMD_SUNBATHE_STOP,
            CMD_IDLE_1,
            CMD_IDLE_2,
            CMD_ROTATION_IDLE,
            CMD_ROTATION_TO,
            CMD_ROTATION_FROM -> {
                // mode - 2000 indexes sunbatheAnims, so the command constants must stay in the
                // same order as that array. For example, CMD_ROTATION_TO (2005) plays
                // sunbathe/rotation.
                playAnimation(0, sunbatheAnims[mode - CMD_SUNBATHE_START], false)
                val v = velocityValue
                val zero = Vector2(0f)
                // The first and third velocity components are copied from a zero vector, so the
                // actor stops moving in X and Z when each sunbathe state begins.
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
        }
    }

    private val sunbatheAnims = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2",
        )

    companion object {
        const val CMD_SUNBATHE_START = 2000
        const val CMD_SUNBATHE_STOP = 2001
        const val CMD_IDLE_1 = 2002
        const val CMD_IDLE_2 = 2003
        const val CMD_ROTATION_IDLE = 2004
        const val CMD_ROTATION_TO = 2005
        const val CMD_ROTATION_FROM = 2006
    }
}
