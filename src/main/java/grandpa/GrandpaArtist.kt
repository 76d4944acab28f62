/*
 * Drives a grandpa character through a painting routine on a Spine actor, using one of two clip
 * sets chosen by mode3: 1 selects the monalisa clips, and any other value selects the summer_tree
 * clips. refillCommands queues a start clip, six paint clips, each sometimes preceded by an idle,
 * then a finish clip and some base-class commands. setState2 plays mode-2000 commands by using the
 * sub-state as an index into animationNames. updateVisibility asks for an interaction over the
 * event bus and falls back to the summer_tree set when no nonzero response has been stored. It
 * then either places the actor at route node 7 or queues moves toward it.
 */
package grandpa

import app.landscape2.WalkingActor
import landscape.actor.SpineLandscapeActor
import geom.Vector2
import events.EventBus
import core.DebugFlags
import core.Log
import math.MathUtils
import kotlin.math.exp

class GrandpaArtist(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    private var mode3: Int,
    variant: Int = 0
) : GrandpaScene("grandpa_artist", controller, actor, variant), EventBus.EventListener {
    /**
     * Last value accepted from an interaction_response; it stays 0 until onInteractionEvent stores
     * a response from the village interaction actor.
     */
    private var interactionResult = 0
    /**
     * Index map: 0 home_out, 2 to 5 shared walk clips, 6 summer start, 7 summer finish, 8 to 13
     * summer paints, 14 to 19 summer idles, 20 to 22 monalisa home_in, walk2 and finish, 23 to 28
     * monalisa paints, 29 to 35 monalisa idles, 36 monalisa start.
     */
    private val animationNames = arrayOf(
        "artist/home_out",
        "artist/summer_tree/home_in",
        "artist/walk",
        "artist/summer_tree/walk2",
        "artist/diagonal_walk_45",
        "artist/diagonal_walk_from_45",
        "artist/start",
        "artist/summer_tree/finish",
        "artist/summer_tree/paint_1",
        "artist/summer_tree/paint_2",
        "artist/summer_tree/paint_3",
        "artist/summer_tree/paint_4",
        "artist/summer_tree/paint_5",
        "artist/summer_tree/paint_6",
        "artist/summer_tree/idle_1",
        "artist/summer_tree/idle_2",
        "artist/summer_tree/idle_3",
        "artist/summer_tree/idle_4",
        "artist/summer_tree/idle_5",
        "artist/summer_tree/idle_6",
        "artist/monalisa/home_in",
        "artist/monalisa/walk2",
        "artist/monalisa/finish",
        "artist/monalisa/paint_1",
        "artist/monalisa/paint_2",
        "artist/monalisa/paint_3",
        "artist/monalisa/paint_4",
        "artist/monalisa/paint_5",
        "artist/monalisa/paint_6",
        "artist/monalisa/idle_1",
        "artist/monalisa/idle_2",
        "artist/monalisa/idle_3",
        "artist/monalisa/idle_4",
        "artist/monalisa/idle_5",
        "artist/monalisa/idle_6",
        "artist/monalisa/idle_7",
        "artist/monalisa/start"
    )

    private var walkScale = 0f

    init {
        // Example: a speedScale of 2 gives a walkScale of 0.5, which getSpeedFactor applies to
        // every non-walk clip in animationNames.
        walkScale = 1 / speedScale
        directionMode = 1
        setHomeInTime(1.2f)
        setEndOffset(0.1f)
    }

    override fun getCurrentSpeed(): Float {
        // With no clip on track 0, or a clip without a name, the speed is 0.
        val current = spine.state.getCurrent(0) ?: return 0f
        val name = current.animationName
            ?: return 0f
        // The four shared walk clips and monalisa walk2 move at walk speed; every other clip uses
        // the base speed.
        return if (animationNames.slice(2..5).contains(name) || name == animationNames[21]) {
            walkAnimSpeedValue * speedMul
        } else {
            super.getCurrentSpeed()
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "" && next == animationNames[6]) {
            return 0f
        }
        if (next == animationNames[0]) {
            return 0f
        }
        if (next == animationNames[1] || next == animationNames[20]) {
            return 0f
        }
        // Cuts with no blending: into home_out or either home_in, summer finish into summer walk2,
        // monalisa walk2 into monalisa finish, out of monalisa start, and any change into or out
        // of monalisa finish.
        return when {
            cur == animationNames[7] && next == animationNames[3] -> 0f
            cur == animationNames[21] && next == animationNames[22] -> 0f
            cur == animationNames[36] -> 0f
            cur == animationNames[22] || next == animationNames[22] -> 0f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    override fun refillCommands() {
        if (mode3 == 1) {
            // Values paired with 2000 are animationNames indices, the same way setState2 reads
            // subState; the routine opens with the start clip of the active set.
            addCmd(2000, 36)
        } else {
            addCmd(2000, 6)
        }
        // Example: with mode3 = 1 and k = 2, a 1-in-3 roll may queue idle_3 (31), and paint_3 (25)
        // is always queued.
        for (k in 0..5) {
            if (lazyRandom.nextInt(3) == 0) {
                if (mode3 == 1) {
                    addCmd(2000, 29 + k)
                } else {
                    addCmd(2000, 14 + k)
                }
            }
            if (mode3 == 1) {
                addCmd(2000, 23 + k)
            } else {
                addCmd(2000, 8 + k)
            }
        }
        // Only the summer_tree branch queues the extra (14, 9) command after its finish clip.
        if (mode3 == 1) {
            addCmd(2000, 22)
        } else {
            addCmd(2000, 7)
            addCmd(14, 9)
        }
        addCmd(1, 9)
        addCmd(1, 2)
        addCmd(18)
        addCmd(500)
        addCmd(5)
    }

    override fun modeName(mode: Int): String = when (mode) {
        2000 -> "ACTION"
        else -> super.modeName(mode)
    }

    override fun randomStateIndex(): Int = 0

    override fun updateVisibility() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        // The interaction request is sent only when flag 2 is clear; otherwise mode3 keeps its
        // current value.
        if (!hasFlag(2)) {
            timeline.addListener("interaction_response", this)
            timeline.dispatch(EventBus.Event("interaction_request", this, flags))
            // If no accepted response has set interactionResult by the time dispatch returns, the
            // summer_tree set is forced.
            if (interactionResult == 0) {
                mode3 = 0
            }
        }
        // The monalisa position sits 20 units below node 7 on the second axis.
        val offset = if (mode3 == 1) {
            Vector2(0f, -20.0f)
        } else {
            Vector2(0f, 0f)
        }
        if (hasFlag(1)) {
            // With flag 1 set, the actor jumps straight to node 7 plus the offset, and the
            // vector's second component goes to worldZ.
            val absPos = routeGraph.getNode(7).position.add(offset)
            actor.worldX = absPos.data[0]
            actor.worldZ = absPos.data[1]
        } else {
            addCmd(18)
            addCmd(501, 1)
            if (mode3 == 1) {
                addCmd(14, 9)
                // The negated offset is queued, so with the monalisa offset (0, -20) these
                // commands carry 0 and 20.
                addCmd(12, -offset.data[0].toInt())
                addCmd(13, -offset.data[1].toInt())
                addCmd(11, 7)
            } else {
                addCmd(14, 9)
                addCmd(14, 7)
            }
        }
        super.updateVisibility()
    }

    override fun updateAnimation(timeDelta: Long) {
        super.updateAnimation(timeDelta)
        // timeDelta is in milliseconds, and dt is in seconds.
        val dt = timeDelta / 1000f
        when (mode) {
            10, 11, 1 -> {
                if (facing == 2) {
                    val cmdValue = this.subState
                    if (cmdValue == 9) {
                        val path = routeGraph.getNode(9).position
                        val dest = path.data
                        // Z eases only from above the node, so it never overshoots. Example: a gap
                        // of 10 with dt = 0.1 shrinks to about 9.51.
                        if (this.actor.worldZ > dest[1]) {
                            // Exponentially ease the Z position toward the node
                            val worldZ = this.actor.worldZ
                            val target = dest[1]
                            this.actor.worldZ = target + (worldZ - target) * exp(-dt * 0.5f)
                        }
                    }
                }
            }

            2000 -> {
                simpleStateUpdateWait(0, dt) {
                    // When the block passed to simpleStateUpdateWait runs on the monalisa start
                    // clip, the actor is stopped and turned to face the opposite way.
                    if (this.subState == 36) {
                        val v = this.velocityValue
                        v.data[0] = 0.0f
                        v.data[1] = 0.0f
                        v.data[2] = 0.0f
                        this.setFacing(MathUtils.reverseDirection(this.facing))
                        applyFacing()
                    }
                }
            }
        }
    }

    fun onInteractionEvent(event: EventBus.Event) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "interaction_response") {
            // Throws IllegalStateException if the sender is not a WalkingActor, and
            // ClassCastException below if the value is not a Number.
            val pinActor = checkNotNull(event.sender as? WalkingActor).actor
            if (pinActor == villageLandscape.getInteractionActor()) {
                interactionResult = (event.value as Number).toInt()
            }
        }
    }

    override fun onEvent(event: Any) {
        // Any event that is not an EventBus.Event throws ClassCastException.
        onInteractionEvent(event as EventBus.Event)
    }

    /**
     * The index is ignored, and the result depends only on the active clip set.
     */
    override fun getHomeInAnimation(index: Int): Pair<String, String> =
        if (mode3 == 1) {
            Pair(animationNames[20], "artist/home_in")
        } else {
            Pair(animationNames[1], "artist/home_in")
        }

    override fun getDirectionAnim(moveAngle: Float, isLoopInSync: Boolean): String? {
        return if (moveMode == "walk") {
            if (isLoopInSync) {
                // When the loop is in sync, a near-straight walk (angle under 20) uses the plain
                // walk while facing 1, and the set's walk2 otherwise; wider angles use
                // diagonal_walk_45.
                when {
                    moveAngle < 20.0f -> {
                        if (facing == 1) {
                            animationNames[2]
                        } else when (mode3) {
                            1 -> animationNames[21]
                            else -> animationNames[3]
                        }
                    }

                    else -> animationNames[4]
                }
            } else {
                when {
                    moveAngle < 20.0f -> animationNames[2]
                    else -> animationNames[5]
                }
            }
        } else {
            super.getDirectionAnim(moveAngle, isLoopInSync)
        }
    }

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        if (animationNames.slice(2..5).contains(name)) {
            return speedMul
        }
        // Monalisa walk2 is not among indices 2 to 5, so here it gets walkScale rather than
        // speedMul.
        if (name in animationNames) {
            return walkScale
        }
        return super.getSpeedFactor(trackIndex, name)
    }

    override fun getHomeOutAnimation(validateIsOnHome: Boolean): Pair<String, String> {
        setFacing(1)
        applyFacing()
        // Facing has already been changed when this throws IllegalArgumentException for a false
        // argument.
        require(validateIsOnHome)
        return Pair(if (validateIsOnHome) animationNames[0] else "", "artist/home_out")
    }

    override fun setState2(requestedState: Int, newSubState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(requestedState) + ", " + newSubState + ")")
        }
        // Mode 500 and every mode from 2000 up are stored here without the base class. Only 2000
        // and 500 trigger an action, and an out-of-range subState for 2000 throws
        // ArrayIndexOutOfBoundsException.
        if (requestedState >= 2000 || requestedState == 500) {
            mode = requestedState
            subState = newSubState
            when (requestedState) {
                2000 -> {
                    // The clip plays once on track 0 and does not loop.
                    playAnimation(0, animationNames[subState], false)
                }

                500 -> {
                    clearPose()
                }

                else -> {}
            }
        } else {
            super.setState2(requestedState, newSubState)
        }
    }

    companion object
}
