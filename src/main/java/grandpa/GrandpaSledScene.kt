/*
 * Moves the grandpa along a fixed route of navigation nodes with a sled skeleton attached and the
 * pig playing its sled clips. When it becomes visible, it queues the skeleton and skin modes and
 * snaps the actor onto the route just past the left or right screen edge. It then queues commands
 * toward a route end node and attaches the sled. Sled walking speed rises with the mood
 * indicator's intensity, and the pig's clips start once its actor has loaded.
 */
package grandpa

import geom.Vector2
import color.ColorTransforms
import landscape.actor.SpineLandscapeActor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.mood.MoodIndicatorController

class GrandpaSledScene(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    private val mood: MoodIndicatorController,
    i: Int = 0
) :
    GrandpaScene("grandpa_pig_sledding", controller, actor, i) {

    private val walkAnimNames = arrayOf("sled/walk")
    /**
     * These are the route's first and last nodes; each start side queues one of them as the target
     * of command 15.
     */
    private val startValues = arrayOf(24, 22)

    init {
        this.directionMode = 1
        this.routeGraph = (this.villageLandscape.navGraph.route(
            listOf(
                startValues[0],
                5,
                0,
                23,
                1,
                21,
                startValues[1]
            )
        ))
    }

    private val pigSpine: SpineObject
        get() = this.villageLandscape.pigActor.spineObject


    private fun computeSledSpeed(): Float {
        // Intensity scale 0 gives 1 / 1.3 ≈ 0.77, and 4 gives 2 / 1.3 ≈ 1.54; dividing by
        // getSpeedScale cancels the scene's 1.3 scale.
        return (1f + mood.getIntensityScale() * 0.25f) / getSpeedScale()
    }

    override fun getCurrentSpeed(): Float {
        // The sled walk moves at walkAnimSpeedValue times the sled factor, and other clips use the
        // base speed. With no current clip or no clip name, the speed is 0.
        val current: SpineTrackEntry? = spine.state.getCurrent(0)
        var speed = 0f
        if (current != null) {
            val anim: String? = current.animationName
            if (anim != null) {
                speed = if (anim == walkAnimNames[0]) walkAnimSpeedValue * computeSledSpeed() else super.getCurrentSpeed()
            }
        }
        return speed
    }


    override fun refillCommands() {
        // Out of commands, this queues command 5 in place of the base onReady call.
        addCmd(5)
    }

    override fun onReset() {
        super.onReset()
        detachSkeleton("pig", "sled")
    }

    override fun updateVisibility() {
        addCmd(1001)
        addCmd(1002)
        when (val startType = this.lazyRandom.nextInt(2)) {
            0 -> {
                val pos = Vector2(0f, 0f)
                // Snap onto the route and align with the screen edge
                for (i in 0..4) {
                    val routePos = this.routeGraph.closestPoint(Vector2(actor.worldX, actor.worldZ)).toArray()
                    actor.worldZ = (routePos[1])
                    this.actor.screenX =
                        this.rootSprite.globalToLocal(pos).toArray().get(0)
                }
                // The actor is shifted 35 units in -x past the edge, faces 2, and heads for the
                // route's last node.
                actor.worldX = (actor.worldX - 35f)
                this.facing = 2
                addCmd(12, 100)
                addCmd(15, startValues.last())
            }
            1 -> {
                val pos = Vector2(this.landscape.context.renderer.width.toFloat(), 0f)
                for (i in 0..4) {
                    this.actor.worldZ =
                        this.routeGraph.closestPoint(
                            Vector2(
                                this.actor.worldX,
                                this.actor.worldZ
                            )
                        ).toArray().get(1)
                    this.actor.screenX =
                        this.rootSprite.globalToLocal(pos).toArray().get(0)
                }
                // The mirror case: the actor is shifted +35 past the right edge, faces 1, and
                // heads for the first node.
                this.actor.worldX = (this.actor.worldX + 35f)
                this.facing = 1
                addCmd(12, -100)
                addCmd(15, startValues.first())
            }
            else -> throw Exception("Unknown start type: $startType")
        }
        this.attachSkeleton(
            "sled",
            "sled",
            1f,
            1f,
            0.0f,
            0.0f,
            0.0f,
            -5.0f,
            0.0f,
            0.0f,
            false,
            "pig"
        )
        this.spine.setSlotColorTransform("wite", ColorTransforms.create(1f))
        super.updateVisibility()
        this.spine.useCulling = false
    }

    /**
     * Every move angle uses the sled walk, so turns and diagonals share one clip.
     */
    override fun getDirectionAnim(f1: Float, z: Boolean): String {
        return walkAnimNames[0]
    }

    override fun getSpeedFactor(i: Int, name: String): Float {
        return if (walkAnimNames.contains(name)) computeSledSpeed() else super.getSpeedFactor(
            i,
            name
        )
    }


    override fun onSetup() {
        super.onSetup()
        val item = this.villageLandscape.pigActor
        item.load { _, _ ->
            if (this.villageLandscape.isDisposed) {
                return@load
            }
            this.villageLandscape.getContainer().addChild(item)
            this.villageLandscape.pigActor.setVisible(true)
            this.pigSpine.isPlaying = true
            // Three sled/idle clips, a wave and an endless idle go onto track 0 in order. Only the
            // first call passes false as the last argument; the others pass true.
            for (i in 0..2) {
                pigSpine.setAnimation(0, "sled/idle", false, i > 0)
            }
            pigSpine.setAnimation(0, "sled/wave", false, true)
            pigSpine.setAnimation(0, "sled/idle", true, true)
        }
    }

    companion object {
    }
}
