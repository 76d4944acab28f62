/*
 * Runs a grandpa skiing scene that starts at one screen edge and loops randomly chosen ski
 * animations while reporting how far to move and how high to sit on each frame. updateVisibility
 * picks the edge, queues commands, starts a variant and subscribes to timeline events.
 * playAnimation chains a few loops of one animation, and on completion picks another while the
 * scene is active. getPushDistance and getJumpOffset read track 0's current animation and track
 * time, and give nonzero values only inside set frame windows. bewareRoad and the mood-based
 * speedFactor change those values.
 */
package grandpa

import app.landscape2.WalkingActor
import landscape.actor.SpineLandscapeActor
import geom.Vector2
import events.EventBus
import yo.mood.MoodIndicatorController
import math.MathUtils
import core.Log

class GrandpaSki(controller: VillageHorseBehavior, actor: SpineLandscapeActor, mood: MoodIndicatorController, debug: Int = 0) : GrandpaScene("grandpa_ski", controller, actor, debug), EventBus.EventListener {
    /**
     * Set by a "beware_road" event and cleared only when the disappearing sender is the "tractor"
     * actor; while true, walk pushes are halved and the jump offset aims 20 units off the route.
     */
    private var bewareRoad = false
    /**
     * Fixed in init from mood intensity: intensity 0 gives 0.75 / speedScale, intensity 1 gives
     * 1.0 / speedScale.
     */
    private val speedFactor: Float
    /**
     * Index of the last played animation, read by updateScale to pick the velocity multiplier.
     */
    private var variant3 = 0

    /**
     * Order matters: indices 0, 1, 2 match the 12, 8, 5 multipliers in updateScale and the
     * branches of getPushDistance.
     */
    private val animations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    // Frame ranges are converted to seconds at 30 frames per second
    override fun getPushDistance(): Float {
        // With no animation on track 0 there is nothing to time, so no push.
        val entry = spine.state.getCurrent(0) ?: return 0f
        val animationName = entry.animationName
        val at = entry.trackTime
        val rr: Float
        if (animationName == animations.get(0)) {
            val framePush: IntRange = 4..13
            val pushRange: ClosedFloatingPointRange<Float> = (framePush.first / 30f)..(framePush.last / 30f)
            // Example: track time 0.2 s is frame 6, inside 4..13, so the result is 12 *
            // speedFactor; 1.0 s is frame 30, outside both windows, so 0.
            if (!pushRange.contains(at)) {
                val framePush2: IntRange = 48..60
                val pushRange2: ClosedFloatingPointRange<Float> = (framePush2.first / 30f)..(framePush2.last / 30f)
                if (!pushRange2.contains(at)) {
                    return 0f
                }
            }
            rr = 12f * speedFactor
        }
        else if (animationName == animations.get(1)) {
            val framePush: IntRange = 4..14
            val pushRange: ClosedFloatingPointRange<Float> = (framePush.first / 30f)..(framePush.last / 30f)
            if (!pushRange.contains(at)) {
                val framePush2: IntRange = 33..44
                val pushRange2: ClosedFloatingPointRange<Float> = (framePush2.first / 30f)..(framePush2.last / 30f)
                if (!pushRange2.contains(at)) {
                    return 0f
                }
            }
            rr = 8f * speedFactor
        }
        else if (animationName == animations.get(2)) {
            val endRange: IntRange = 10..21
            val pushRange1: ClosedFloatingPointRange<Float> = (endRange.first / 30f)..(endRange.last / 30f)
            val beginRange: IntRange = 32..46
            val pushRange2: ClosedFloatingPointRange<Float> = (beginRange.first / 30f)..(beginRange.last / 30f)
            // Either window counts; with speedFactor 1 the push is 5, or 2.5 while bewareRoad is
            // set.
            if (!pushRange1.contains(at) && !pushRange2.contains(at)) {
                return 0f
            }
            if (bewareRoad) {
                return 0.5f * 5f * speedFactor
            }
            return 5f * speedFactor
        }
        else {
            return super.getPushDistance()
        }
        return rr
    }

    override fun onReady() {
        // Replaces the route built in init, and must come before placeAt, which snaps to
        // routeGraph.
        routeGraph = villageLandscape.navGraph.route(villageLandscape.spotIndices)
        if (actor.worldX > 0) {
            placeAt(landscapeView.context2.renderer.width.toFloat())
        }
        else {
            placeAt(0f)
        }

        addCmd(5)
    }

    override fun getJumpOffset(): Float {
        val entry = spine.state.getCurrent(0) ?: return 0f
        var offset: Float
        val animationName = entry.animationName
        val at = entry.trackTime
        if (animationName == animations.get(2)) {
            // Offset pulls toward the route: position y 120 with nearest route y 100 gives -2;
            // with bewareRoad it gives (120 - 100 - 20) * -0.1 = 0.
            val nv = routeGraph.nearestPoint(position)
            if (bewareRoad) {
                return (position.coords()[1] - nv.coords()[1] - 20) * -0.1f
            }
            offset = (position.coords()[1] - nv.coords()[1]) * -0.1f
            val endRange: IntRange = 10..21
            val pushRange1: ClosedFloatingPointRange<Float> = (endRange.first / 30f)..(endRange.last / 30f)
            // Frames 10..21 lower the offset by speedFactor and frames 32..43 raise it, on top of
            // the route pull.
            if (pushRange1.contains(at)) {
                offset += -1f * speedFactor
            }
            val beginRange: IntRange = 32..43
            val pushRange2: ClosedFloatingPointRange<Float> = (beginRange.first / 30f)..(beginRange.last / 30f)
            if (pushRange2.contains(at)) {
                offset += 1f * speedFactor
            }
            return offset
        }
        return super.getJumpOffset()
    }

    override fun onReset() {
        super.onReset()
        // Drops the subscriptions made in updateVisibility so a reset scene stops getting timeline
        // events.
        timeline.removeListener(this)
    }

    override fun onEvent(e: Any?) {
        handleSceneEvent(e as EventBus.Event)
    }

    fun handleSceneEvent(e: EventBus.Event) {
        if (isDebug()) Log.i("===" + actor.name + ".onEvent(" + e.type + ")")
        when (e.type) {
            "beware_road" -> {
                bewareRoad = true
                val entry = tracks.get(0)
                // Removes the listener on track 0's entry before four loops of the plain walk
                // (index 2) start.
                entry?.removeListener()
                playAnimation(2, 4)
            }
            "disappear" -> {
                // Any sender that is not a WalkingActor throws an IllegalStateException here.
                val data = (e.sender as? WalkingActor) ?: error("Required value was null.")
                if (data.actor.name == "tractor") {
                    bewareRoad = false
                }
            }
        }
    }

    override fun getSpeedFactor(trackIndex: Int, animationName: String): Float {
        // Only the three ski animations run at the mood speed; others keep the base factor.
        if (animationName in animations) {
            return speedFactor
        }
        return super<GrandpaScene>.getSpeedFactor(trackIndex, animationName)
    }

    override fun updateVisibility() {
        addCmd(1001)
        addCmd(1002)

        val rand = lazyRandom
        // nextInt(2) gives 0 or 1, so the scene starts at the left or right edge with equal
        // chance.
        val i = rand.nextInt(2)
        if (i == 0) {
            placeAt(0F)
        }
        else if (i == 1) {
            placeAt(landscapeView.context2.renderer.width.toFloat())
        }

        // The base update runs after placement; the variant, scale and listeners follow it.
        super.updateVisibility()
        chooseVariant()
        updateScale()

        timeline.addListener("beware_road", this)
        timeline.addListener("disappear", this)
    }

    private fun chooseVariant() {
        val rand = lazyRandom
        val variant = rand.nextInt(animations.size)
        // nextInt(2, 5) gives 2 to 4 loops.
        val count = rand.nextInt(2, 5)
        playAnimation(variant, count)
    }

    private fun playAnimation(variant: Int, count: Int) {
        val name = animations[variant]
        variant3 = variant
        updateScale()
        // Loops all but the last; only the first call passes false as the last argument. With
        // count 3 the flags are false, true, then true for the final entry.
        for (i in 0 until count - 1) {
            setAnimation(0, name, false, i > 0)
        }
        // Only the last loop carries the completion callback that chooses the next variant.
        setAnimation(0, name, false, true)?.runOnComplete { onAnimationComplete() }
    }

    private fun onAnimationComplete() {
        if (!active) return
        chooseVariant()
    }

    override fun onActivate(command: Int): Boolean {
        spine.alpha = 1f
        setNextPos(Vector2(actor.worldX, actor.worldZ))
        return true
    }

    private fun placeAt(x: Float) {
        val position = Vector2(x, 0f)
        // Anything right of screen centre counts as a right-edge start.
        val startedRight = x > landscapeView.context2.renderer.width.toFloat() * 0.5f

        // Five passes each look up the nearest route point from the actor's current world position
        // and snap worldZ to it.
        for (i in 0..4) {
            val actorPos = Vector2(actor.worldX, actor.worldZ)
            val nv = routeGraph.nearestPoint(actorPos)
            actor.worldZ = nv.coords()[1]
            actor.screenX = rootSprite.globalToLocal(position).coords()[0]
        }

        // A right start moves 45 units further right and queues the right route end; a left start
        // mirrors this.
        if (startedRight) {
            actor.worldX = actor.worldX + 45F

            setFacing(1)
            addCmd(12, -50)
            addCmd(15, routeGraph.rightEndId())
        }
        else {
            actor.worldX = actor.worldX - 45F
            setFacing(2)
            addCmd(12, 50)
            addCmd(15, routeGraph.leftEndId())
        }
        applyFacing()
        updateScale()
    }

    private fun updateScale() {
        // Example: sign +1 and variant 0 give 0.8 * 0.5 * 12 = 4.8; variant 2 gives 2.0; any other
        // variant gives 0.
        val facingFactor = MathUtils.directionSign(facing)
        val baseSpeed = 0.8f
        var speed = baseSpeed * facingFactor

        val baseScale = 0.5f
        speed *= baseScale

        // Only the x component of velocity carries speed; the third component is zeroed.
        velocityValue.values()[2] = 0F
        when(variant3) {
            0 -> speed *= 12f
            1 -> speed *= 8f
            2 -> speed *= 5f
            else -> speed *= 0f
        }
        velocityValue.values()[0] = speed
    }

    companion object {}

    init {
        val speedFactorMood = 0.75f
        val speedFactorDifference = 0.25f
        speedFactor = (speedFactorMood + speedFactorDifference * mood.getIntensityScale()) / speedScale

        directionMode = 1
        setTurnDurationValue(0.5f)

        // A fixed spot list gives the scene a route before onReady replaces it.
        val graph = villageLandscape.navGraph.route(listOf(24, 5, 1, 21, 22))
        routeGraph = graph
    }
}
