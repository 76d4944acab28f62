/*
 * Runs a chase in which the actor runs along a route built from either spot or obstacle indices,
 * with the landscape's pig actor kept 200 off along x. When shown, the actor is placed beyond one
 * screen edge and sent to the far end of the route. Every frame copies the actor's position and
 * direction onto the pig and plays a random squeal at intervals of 1 to 3. Refills only prepend
 * command 5, and a reset removes the pig from the container if it is on stage.
 */
package grandpa

import geom.Vector2
import kotlin.random.Random
import util.RandomIndex
import landscape.actor.SpineLandscapeActor
import core.DebugFlags
import core.Log
import math.MathUtils

class PigPursuitScene(controller: VillageHorseBehavior, actor: SpineLandscapeActor) : GrandpaScene("grandpa_pig_pursuit", controller, actor, 0) {
    /**
     * Chosen once, on first access in the init block, as either the spot or the obstacle indices.
     */
    private val followList: List<Int> by lazy {
        val useSpots = lazyRandom.nextBoolean()
        val landscape = villageLandscape
        if (useSpots) {
            landscape.spotIndices
        } else landscape.obstacleIndices
    }
    private var nextSquealTime = 0.0f
    private val pigSpine = villageLandscape.pigActor.spineObject
    private val random = RandomIndex(2)

    init {
        directionMode = 1
        routeGraph = villageLandscape.navGraph.route(followList)
        origin.y = -30.0f
    }

    companion object {

    }

    override fun refillCommands() {
        prependCmd(5)
    }

    override fun onReset() {
        super.onReset()
        if (villageLandscape.pigActor.stage != null) {
            villageLandscape.getContainer().removeChild(villageLandscape.pigActor)
        }
    }

    override fun updateVisibility() {
        prependCmd(1001)
        prependCmd(1002)
        prependCmd(9)
        // dir is -1 or 1. With 1 the start is screen x 0, and with -1 it is the renderer width.
        val direction = lazyRandom.nextInt(2) * 2 - 1
        val dir = direction
        // Start at the screen edge opposite the run direction, then step further out
        val pos = Vector2(if (dir > 0) 0f else landscapeView.context2.renderer.width.toFloat(), 0.0f)
        // Projects onto the route and sets the screen x five times in a row, each pass starting
        // from where the last one left the actor.
        repeat(5) {
            val localP = routeGraph.projectPoint(actor.worldPositionXZ)
            actor.worldZ = localP.y + origin.y
            actor.screenX = rootSprite.globalToLocal(pos).x
        }
        // Then pushes the actor 240 further out, against the run direction.
        actor.worldX -= dir * 240.0f

        facing = MathUtils.toDirection(dir.toFloat())
        // Running with dir 1 targets the last index, and running the other way targets the first.
        val pointIndex = if (dir > 0) followList.last() else followList.first()
        addCmd(14, pointIndex)
        super.updateVisibility()
    }

    override fun updateAnimation(dt: Long) {
        super.updateAnimation(dt)
        if (elapsedTime > nextSquealTime) {
            val number = random.nextInt(5) + 1
            playSound("pig$number.ogg")
            nextSquealTime = elapsedTime + Random.nextInt(1, 4)
        }
        val pigActor = villageLandscape.pigActor
        pigActor.isVisible = true
        pigActor.direction = actor.direction
        pigActor.worldPosition = actor.worldPosition
        // Facing 2 puts the pig 200 ahead in x; any other facing puts it 200 behind.
        if (facing == 2) {
            villageLandscape.pigActor.worldX += 200.0f
        } else {
            villageLandscape.pigActor.worldX -= 200.0f
        }
    }

    override fun onSetup() {
        super.onSetup()
        villageLandscape.pigActor.setOnLoaded { _, _ ->
            pigSpine.setAnimation(0, "run", true)
        }

    }

    override fun setState2(state: Int, subState: Int) {
        if (DebugFlags.enabled && isDebug()) {
            Log.i("===" + actor.name + ".setState(" + modeName(state) + ", " + subState + ")")
        }
        super.setState2(state, subState)
    }

}
