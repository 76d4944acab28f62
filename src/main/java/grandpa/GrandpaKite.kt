/*
 * Runs a grandpa scene in which the character flies a kite. onSetup builds a textured rhombus kite
 * and three spline strokes, all hidden: one long tether and two short tails. The command queue
 * drives custom states 2000 to 2002. In 2000 createRopes turns the strokes into physics ropes
 * jointed to the kite's tail tip and reels them out over 5 seconds; in 2001 they are reeled in,
 * removed, and the kite eases back to the "center_obj" bone. While ropes exist, each frame applies
 * wind, pins the tether to the "object_l" bone and torques the kite. Otherwise the kite is pinned
 * to the bone at a fixed tilt.
 */
package grandpa

import color.ColorTransforms
import landscape.actor.SpineLandscapeActor
import math.MathUtils
import geom.Vector2
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.pixi.QuadBatch
import rs.lib.mp.pixi.SplineStroke
import core.DebugFlags
import core.Log
import v5.PhysicsManager
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

@Suppress("unused")
class GrandpaKite(controller: VillageHorseBehavior, actor: SpineLandscapeActor, index: Int): GrandpaScene("grandpa_kite", controller, actor, index) {
    /**
     * Holds every child actor made in onSetup, so onReset can dispose them and updateAnimation can
     * copy the character's color transform onto each.
     */
    private val myActors = ArrayList<PhysicsActor>()
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * Joint ids returned by addRopeShape; setJointLengths scales each one, and they are dropped
     * when the ropes are removed or the scene resets.
     */
    private val joints = ArrayList<Long>()
    /**
     * Guards createRopes against building the ropes twice, and switches updateAnimation between
     * the physics-driven kite and the bone-pinned kite.
     */
    private var ropesCreated: Boolean = false
    /**
     * Seconds since entering state 2000 or 2001; setState resets it to 0, and it drives the 5
     * second reel factor.
     */
    private var stateTime: Float = 0f

    init {
        directionMode = 1
    }

    override fun onReset() {
        super.onReset()
        joints.clear()
        myActors.forEach { it.dispose() }
        myActors.clear()
        landscape.notifyStartup()
    }

    /**
     * With flag 1 the character is placed at route node 2, and the node's 2D y becomes worldZ.
     */
    override fun updateVisibility() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (hasFlag(1)) {
            val pos = routeGraph.getNode(2).position
            actor.worldX = pos.x
            actor.worldZ = pos.y
            addCmd(2002)
        } else {
            addCmd(18)
            addCmd(2002)
            addCmd(501)
        }
        addCmd(502, 0)
        addCmd(2000)
        super.updateVisibility()
    }

    override fun updateAnimation(deltaTime: Long) {
        super.updateAnimation(deltaTime)
        // deltaTime arrives in milliseconds, so 16 ms becomes 0.016 s.
        val deltaTimeSec = deltaTime / 1000f
        when (mode) {
            // kite flight: ropes are reeled out during the first 5 seconds
            2000 -> {
                stateTime += deltaTimeSec
                // Reel-out factor, for example 2.5 s gives 0.5; from 5 s on it is clamped at 1.
                setJointLengths(min(max(stateTime / 5f, 0f), 1f))
                val isDone = stateTime >= 5f
                moveWithPredicate(deltaTimeSec) { isDone }
            }
            // kite return: ropes are reeled in, then the kite goes back to the hands
            2001 -> {
                stateTime += deltaTimeSec
                // Mirror of the reel-out: 2.5 s gives 0.5 and 5 s gives 0, so ropes are fully
                // shortened before removal.
                setJointLengths(1f - min(max(stateTime / 5f, 0f), 1f))
                // Once removed, ropesCreated is false and the easing branch below already runs in
                // the same frame.
                if (ropesCreated && stateTime >= 5f) { removeRopes() }
                var isEnded = false
                if (!ropesCreated) {
                    // return to default position
                    val standingPos = getBonePosition("center_obj")
                    val angle = maxAngle * -MathUtils.directionSign(actor.direction)
                    val k = 4 // decay speed
                    // Exponential approach with k = 4: at dt = 0.016 each frame keeps about 0.938
                    // of the offset, so the gap shrinks by a factor e every 0.25 s regardless of
                    // frame rate.
                    kiteActor.worldX = standingPos.x + (kiteActor.worldX - standingPos.x) * exp(-deltaTimeSec * k)
                    kiteActor.worldY = standingPos.y + (kiteActor.worldY - standingPos.y) * exp(-deltaTimeSec * k)
                    kiteActor.rotation =
                        MathUtils.lerpAngle(angle, kiteActor.rotation, exp(-deltaTimeSec * k))

                    // Ends when x and y are within 1 unit and rotation is within 1 radian of zero;
                    // the eased target of ±0.698 already lies inside that band.
                    isEnded = abs(kiteActor.worldX - standingPos.x) < 1f && abs(kiteActor.worldY - standingPos.y) < 1f && abs(kiteActor.rotation - 0f) < 1f
                }
                moveWithPredicate(deltaTimeSec) { isEnded }
            } else -> {}
        }
        if (ropesCreated) {
            // Wind direction is the sign of the speed and strength is 50 times its size, for
            // example -0.4 gives direction -1 and strength 20.
            val windSpeed = landscape.context.getWindSpeed()
            val physicsWorld = PhysicsManager.getWorldPhysicsHost().world
            physicsWorld.setWind(sign(windSpeed), abs(windSpeed) * 50f, 0f)
            val pos = getBonePosition("object_l")
            // The tether's first body is moved to the hand bone every frame, so the rope's start
            // follows the hand animation.
            physicsWorld.setBodyPosition(ropeActor.physicsBody[0], pos.x, pos.y)

            // wrap the rotation into [-PI, PI)
            val wrapped = (kiteActor.rotation + 3.1415927f) % 6.2831855f
            val angle = (if (wrapped < 0f) wrapped + 6.2831855f else wrapped) - 3.1415927f
            // With the angle wrapped, the torque pushes toward +π/2 for positive angles and toward
            // -π/2 for negative ones, for example 0.5 gives about 1.07 times 90, roughly 96;
            // exactly 0 gives no torque.
            val rotation = sign(angle) * (1.5707964f - abs(angle))
            kiteActor.applyTorque(rotation * 90f)

        } else if (mode != 2001) {
            // Without ropes and outside the return state, the kite is held on the bone and tilted
            // 40 degrees against the facing direction.
            val standingPos = getBonePosition("center_obj")
            kiteActor.worldX = standingPos.x
            kiteActor.worldY = standingPos.y
            kiteActor.worldZ = actor.worldZ
            kiteActor.rotation = maxAngle * -MathUtils.directionSign(actor.direction)
        }

        myActors.forEach {
            // Kite and ropes take on the character's tint each frame.
            ColorTransforms.copy(actor.content.requestColorTransform(), it.content.requestColorTransform())
        }
    }

    /**
     * States below 2000 belong to the base class; the scene's own states set mode and subState
     * directly.
     */
    override fun setState(state: Int, parameter: Int) {
        if (DebugFlags.enabled && isDebug()) Log.i("===${actor.name}.setState(${modeName(state)}, $parameter)")
        if (state < 2000) {
            super.setState(state, parameter)
            return
        }
        mode = state
        subState = parameter
        when(state) {
            2000 -> {
                stateTime = 0f
                createRopes()
                setJointLengths(0f)
                playAnimation(0, "stand", true)
            }
            2001 -> {
                stateTime = 0f
                playAnimation(0, "stand", true)
            }
            2002 -> {
                // Reveals the kite, then hands control to base state 3 with parameter 0.
                kiteActor.isVisible = true
                super.setState(3, 0)
            }
            else -> {}
        }
    }

    override fun randomStateIndex(): Int {
        return 0
    }

    override fun refillCommands() {
        // After more than 18 s, the ending sequence is queued, which includes 2001 to reel the
        // kite in; otherwise another round of flight commands is queued.
        if (elapsedTime > 18f) {
            addCmd(8)
            addCmd(14, 2)
            addCmd(2001)
            addCmd(18)
            addCmd(500)
            addCmd(5)
            return
        }
        addCmd(9)
        addCmd(14, 9)
        addCmd(14, 3)
    }

    override fun onSetup() {
        super.onSetup()
        // Index 2 at y 60 is the tail tip, used for positioning and rope joints; the total height
        // is 93, and 0.3548387 equals 33/93, placing the side vertices' v at their height.
        val verts = arrayOf(Vector2(  0f, -33f), Vector2( 22f,   0f), Vector2(   0f, 60f), Vector2( -22f,   0f))
        val kiteShape = QuadBatch().apply {
            color = 0xFFFFFF
            vertices = verts
            uvs = arrayOf(
                Vector2(0.5f, 0.0f),
                Vector2(1.0f, 0.3548387f),
                Vector2(0.5f, 1.0f),
                Vector2(0.0f, 0.3548387f)
            )
        }
        kiteActor = LandscapeActor(landscapeView, kiteShape).also {
            actor.addChild(it)
            myActors += it
            it.isZOrderUpdateEnabled = true
            it.isVisible = false
            it.coordinateSpace = 1
            it.worldX = actor.worldX
            // Puts the tail tip at y -300, so the kite origin sits at -360.
            it.worldY = -300f - kiteShape.vertices[2].y
            it.worldZ = actor.worldZ
            it.rotation = 0f
        }

        val lineWidth = 1f
        val ropeShape = SplineStroke().apply {
            val ropePoints = ArrayList<Vector2>()
            // Fifteen points 20 units apart, from 50 to 330 above the character; createRopes
            // overwrites them before use.
            for (i in 0..14) {
                val x = actor.worldX
                val y = actor.worldY - 50 - 20*i
                ropePoints.add(Vector2(x, y))
            }

            color = 0xFFFFFF
            this.lineWidth = lineWidth
            subdivisions = 4
            points = ropePoints.toTypedArray()
        }
        ropeActor = LandscapeActor(landscapeView, ropeShape).also {
            actor.addChild(it)
            myActors += it
            it.isZOrderUpdateEnabled = true
            it.isVisible = false
            it.coordinateSpace = 1
            // Rope points are kept in world coordinates, so the actor itself stays at the origin.
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = actor.worldZ
        }

        val freeRopeShape1 = SplineStroke(true).apply {
            val ropePoints = ArrayList<Vector2>()
            // Eight points 36 apart give the first tail 252 units; the second tail uses 24 for 168
            // units.
            for (i in 0..7) {
                val x = kiteActor.worldX + kiteShape.vertices[2].x
                val y = kiteActor.worldY + kiteShape.vertices[2].y + 36*i
                ropePoints.add(Vector2(x, y))
            }

            color = 0xFFFFFF
            this.lineWidth = 4f
            subdivisions = 4
            points = ropePoints.toTypedArray()
        }
        freeRopeActor1 = LandscapeActor(landscapeView, freeRopeShape1).also {
            actor.addChild(it)
            myActors += it
            it.isZOrderUpdateEnabled = true
            it.isVisible = false
            it.coordinateSpace = 1
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = actor.worldZ
        }

        val freeRopeShape2 = SplineStroke(true).apply {
            val ropePoints = ArrayList<Vector2>()
            for (i in 0..7) {
                val x = kiteActor.worldX + kiteShape.vertices[2].x
                val y = kiteActor.worldY + kiteShape.vertices[2].y + 24*i
                ropePoints.add(Vector2(x, y))
            }

            color = 0xFFFFFF
            this.lineWidth = 4f
            subdivisions = 4
            points = ropePoints.toTypedArray()
        }
        freeRopeActor2 = LandscapeActor(landscapeView, freeRopeShape2).also {
            actor.addChild(it)
            myActors += it
            it.isZOrderUpdateEnabled = true
            it.isVisible = false
            it.coordinateSpace = 1
            it.worldX = 0f
            it.worldY = 0f
            it.worldZ = actor.worldZ
        }

        // Textures are assigned only after the atlas task finishes; `once` detaches the listener
        // after the first signal.
        val task = AtlasRenderer(landscapeView.renderer, landscape.basePath + "/kite", 4)
        task.onFinishSignal.once {
            val atlas = task.getAtlas()
            kiteShape.texture = atlas.getTexture("rhomb_classic")
            freeRopeShape1.texture = atlas.getTexture("rope1")
            freeRopeShape2.texture = atlas.getTexture("rope2")
        }
        task.start()
    }

    private fun createRopes() {
        if (ropesCreated) return
        ropesCreated = true

        val kiteShape = kiteActor.content as QuadBatch
        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        val handlePos = getBonePosition("object_l")
        // Tail tip in world space: kite position plus vertex 2 rotated by the kite's current
        // rotation.
        val kiteTailPos = kiteActor.worldPositionXY + kiteShape.vertices[2].rotated(kiteActor.rotation)

        val longRope = ropeActor.content as SplineStroke
        for (i in 0..14) {
            // Straight line from hand to tail tip, where i = 7 lands halfway.
            longRope.points[i] = handlePos + (kiteTailPos - handlePos) * (i / 14f)
        }

        ropeActor.isVisible = true
        // The tether's point 14, its far end, is ball-jointed to the kite's tail vertex.
        joints += ropeActor.addRopeShape(longRope.lineWidth, 0.1f, Vector2(0f, 10f), 0f, true, true)
        kiteActor.addJointBall(ropeActor, 0, 14, kiteShape.vertices[2], Vector2(0f, 0f))

        val freeRope1 = freeRopeActor1.content as SplineStroke
        // Both tails start collapsed onto the tail tip and hang from it through their point 0.
        freeRope1.points.fill(kiteTailPos)

        freeRopeActor1.isVisible = true
        joints += freeRopeActor1.addRopeShape(longRope.lineWidth * 2, 0.1f, Vector2(0f, 18f),
            1.3f, true)
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteShape.vertices[2], Vector2(0f))

        val freeRope2 = freeRopeActor2.content as SplineStroke
        freeRope2.points.fill(kiteTailPos)

        freeRopeActor2.isVisible = true
        joints += freeRopeActor2.addRopeShape(longRope.lineWidth * 2, 0.1f, Vector2(0f, 12f),
            1.3f, true)
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteShape.vertices[2], Vector2(0f))
    }

    private fun removeRopes() {
        // Undoes createRopes and clears ropesCreated, so the next state 2000 builds fresh ropes.
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false
        ropesCreated = false
    }

    /**
     * Factor 0 to 1 is applied to every stored joint; it does nothing when no ropes exist.
     */
    private fun setJointLengths(factor: Float) {
        val physicsWorld = PhysicsManager.getWorldPhysicsHost().world
        joints.forEach { physicsWorld.setJointLengthFactor(it, factor) }
    }

    companion object {
        // 40 degrees in radians
        private val maxAngle = 0.6981317f
    }
}
