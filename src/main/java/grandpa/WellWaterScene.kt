/*
 * Plays a well scene. The actor starts invisible at route node 2 and walks to node 33, unless flag
 * 1 places it there directly. It then plays "well/take_water", walks back to node 2 and runs the
 * closing commands. The whole command sequence is queued once in updateVisibility, so
 * refillCommands adds nothing. During mode 2000 the well's own skeleton follows the actor's track
 * time, and the state moves to 3 when that track finishes. Walk, home-in and home-out animations
 * are replaced with well variants.
 */
package grandpa

import geom.Vector2
import geom.Vector3
import landscape.actor.SpineLandscapeActor
import core.DebugFlags
import core.Log

class WellWaterScene private constructor(controller: VillageHorseBehavior, actor: SpineLandscapeActor, startState: Int = 0) : GrandpaScene("grandpa_well", controller, actor, startState) {

    init {
        setDirectionMode(1)
        setEndOffset(0f)
    }

    /**
     * Looked up by name on every access, through wellActor.
     */
    private val wellSpine get() = wellActor.spineObject
    /**
     * Fails with a cast error if the root sprite has no "well_spn" child that is a SpineLandscapeActor.
     */
    private val wellActor get() = (rootSprite.getChildByName("well_spn") as SpineLandscapeActor)

    override fun getCurrentSpeed(): Float {
        // With no animation on track 0 the speed is 0, and well walk animations move at
        // walkAnimSpeedValue times speedMul.
        val entry = spine.state.getCurrent(0)?.animationName
        if (entry != null) {
            if (entry.startsWith("well/") && entry.endsWith("walk")) {
                return walkAnimSpeedValue * speedMul
            } else {
                return super.getCurrentSpeed()
            }
        }
        return 0f
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        var delay = 0f
        // Leaving home switches at once and entering home blends over 0.25; every other pair uses
        // the base duration.
        if (next.endsWith("home_out")) {
            delay = 0f
        } else if (next.endsWith("home_in_45")) {
            delay = 0.25f
        } else {
            delay = super.getTransitionDuration(cur, next)
        }
        return delay
    }

    override fun refillCommands() {

    }

    override fun modeName(mode: Int) = if (mode == 2000) "TAKE_WATER" else super.modeName(mode)

    override fun randomStateIndex(): Int {
        return 0
    }

    override fun updateVisibility() {
        val wellPoint = routeGraph.getNode(2).position
        actor.worldX = wellPoint.x
        // Set 2 past the node in z and given zero alpha before the entry commands run.
        actor.worldZ = wellPoint.y + 2.0f
        spine.alpha = 0.0f
        addCmd(1001, 0)
        addCmd(1002, 0)
        val hasLocation = hasFlag(1)
        if (hasLocation) {
            val bucketPoint = routeGraph.getNode(33).position
            actor.worldX = bucketPoint.x
            actor.worldZ = bucketPoint.y
        } else {
            addCmd(18)
            addCmd(501, 1)
            addRouteBetween(2, 33)
        }
        // Queued on both branches, so the water is always taken at node 33 before the return
        // route.
        addCmd(2000, 0)
        addRouteBetween(33, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(5, 0)
        super.updateVisibility()
    }

    override fun updateAnimation(dt: Long) {
        super.updateAnimation(dt)
        if (mode == 2000) {
            // Keep the well animation in step with the grandpa's track
            val track0 = getTracks().get(0)
            val wellTrack = wellSpine.state.getCurrent(0)
            if (track0 != null && wellTrack != null) {
                wellTrack.setTrackTime(track0.trackTime)
            }
            // A missing or finished track ends the water taking and sets state 3.
            if (track0 == null || track0.isComplete) {
                setState(3)
            }
        }
    }

    override fun getHomeInAnimation(index: Int): Pair<String, String> {
        return Pair("well/home_in_45", "open_home_in_well")
    }

    override fun getDirectionAnim(angle: Float, flip: Boolean) : String? {
        // Only walking is remapped. Angles under 20 use straight walks: a flipped walk facing 1
        // carries the empty bucket, and any other flipped walk carries the full one. Larger angles
        // use the diagonal walks.
        val da = if (getMoveMode() == "walk") {
            if (flip) {
                if (angle < 20.0f) {
                    if (facing == 1) "well/walk_empty_bucket" else "well/walk_full_bucket"
                } else {
                    "well/diagonal_walk_45"
                }
            } else {
                if (angle < 20.0f) "well/walk_empty_bucket" else "well/diagonal_walk_from_45"
            }
        } else {
            super.getDirectionAnim(angle, flip)
        }
        return da
    }

    override fun getHomeOutAnimation(flag: Boolean): Pair<String, String> {
        // Forces facing 1 and applies it before choosing; require throws unless flag is true.
        facing = 1
        applyFacing()
        require(flag)
        return Pair(if (flag) "well/home_out" else "", "open_home_out")
    }

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(state) + ", " + subState + ")")
        }
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }

        this.mode = state
        this.subState = subState
        when (state) {
            2000 -> {
                playAnimation(0, "well/take_water", false)
                wellSpine.setAnimation(0, "animation", false, false)
                // Velocity is zeroed so the actor stands still while taking water.
                velocity = Vector3(0.0f)
            }
        }
    }

    companion object {

    }
}
