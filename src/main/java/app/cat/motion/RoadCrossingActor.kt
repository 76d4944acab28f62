/*
 * Brings an actor onto the road from one screen edge and plans its crossings. doStart places it by
 * actionType, queues an opening command, starts the base behaviour and subscribes to "beware_road"
 * on the timeline, which doFinish removes. Each refillCommands call draws a weighted variant and
 * queues its commands. Every variant except 8 then tries random lane ids until tryRouteTo plans a
 * route. On "beware_road", an actor within 20 units of the route is pushed clear of it, and a
 * found crossing replaces the queued commands.
 */
package app.cat.motion

import events.EventBus
import geom.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import landscape.actor.SpineLandscapeActor
import core.Log
import util.WeightedPicker

class RoadCrossingActor(actor: SpineLandscapeActor, private val actionType: Int): CatWalkBehavior(actor), EventBus.EventListener {
    /**
     * Lane ids for the route loop; random() gives each of the seven the same chance on every draw.
     */
    private val typeIds = listOf(5, 23, 1, 18, 2, 8, 9)

    override fun doFinish() {
        super.doFinish()
        timeline.removeListener(this)
    }

    private fun getRandomTypeId() = typeIds.random()

    /**
     * The weights sum to 11, so variants 0 and 8 each carry twice the weight of any other variant.
     * Variant 0 has no branch below and goes straight to route planning.
     */
    override fun refillCommands() {
        // Weighted choice of the crossing variant
        val typeId = WeightedPicker(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 3),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(2f, 8),
            )
        ).pick() as Int
        when(typeId) {
            1 -> {
                addCmd(7, 0)
                addCmd(1004, 0)
                addCmd(6, 0)
            }
            2 -> {
                addCmd(7, 0)
                addCmd(1005, 0)
                // nextInt(6000) yields 0..5999, so the argument lies in 4000..9999.
                addCmd(4, 4000 + lazyRandom.nextInt(6000))
                addCmd(1006, 0)

                addCmd(6, 0)
            }
            3 -> {
                addCmd(7, 0)
                addCmd(1007, 0)
                addCmd(6, 0)
            }
            4 -> {
                addCmd(7, 0)
                addCmd(1008, 0)
            }
            5 -> {
                addCmd(7, 0)
                addCmd(1009, 0)
                addCmd(6, 0)
            }
            6 -> {
                addCmd(7, 0)
                addCmd(1010, 0)
            }
            7 -> {
                addCmd(7, 0)
                addCmd(1011, 0)
                addCmd(6, 0)
            }
            8 -> {
                addCmd(14, 8)
                addCmd(12, -30)
                addCmd(11, 8)
                addCmd(1012, 0)
                // nextInt(5, 7) yields 5 or 6, and the range is inclusive, so the repeated command
                // is queued 6 or 7 times.
                for (i in 0..lazyRandom.nextInt(5, 7)) {
                    addCmd(1012, 1)
                }
                addCmd(1012, 2)
                return
            }
        }

        var turnsCount = 0

        // Retry with other lane types until a crossing is planned
        while (true) {
            // Ends only when tryRouteTo returns a nonzero turn count; ids are drawn with
            // replacement, so one may be tried again.
            val laneTypeId = getRandomTypeId()

            turnsCount = tryRouteTo(laneTypeId)
            if (turnsCount != 0) break
        }
    }

    override fun doStart() {
        // Case 0 starts at the right screen edge and case 1 at the left. In both, Z comes from
        // node 24. screenX is set from the edge converted into rootSprite space. The resulting
        // worldX is then moved 100 outward and clamped to at least node 0's x (case 0) or at most
        // node 1's x (case 1). Any other actionType skips placement and the opening command.
        when(actionType) {
            0 -> {
                val right = landscapeView.landscape.viewWidth.toFloat()
                val rightScreen = Vector2(right, 0f)
                val leftBoundary = routeGraph.getNode(0).getPoint()
                actor.worldZ = routeGraph.getNode(24).getPoint().toArray()[1]
                actor.screenX = rootSprite.globalToLocal(rightScreen, rightScreen).toArray()[0]
                actor.worldX = actor.worldX + 100f
                actor.worldX = max(actor.worldX, leftBoundary.toArray()[0])
                setFacing(1)
                updateDirection()
                addCmd(1, 0)
            }
            1 -> {
                val leftScreen = Vector2(0f, 0f)
                val rightBoundary = routeGraph.getNode(1).getPoint()
                actor.worldZ = routeGraph.getNode(24).getPoint().toArray()[1]
                actor.screenX = rootSprite.globalToLocal(leftScreen, leftScreen).toArray()[0]
                actor.worldX = actor.worldX - 100f
                actor.worldX = min(actor.worldX, rightBoundary.toArray()[0])
                setFacing(2)
                updateDirection()
                addCmd(1, 1)
            }
        }

        super.doStart()

        timeline.addListener("beware_road", this)
    }


    override fun onEvent(event: Any) {
        handleEvent(event as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
        if (isDebug()) {
            Log.i("===${actor.name}.onEvent(${event.getId()})")
        }
        when(event.getId()) {
            "beware_road" -> {
                // distance is the actor's second coordinate minus that of the closest route point,
                // and dz is 20 on the actor's side. Example: distance 5 gives dz 20 and a target
                // of worldZ + 15. Distance -30 exceeds 20, so the method returns without change.
                val boundaryPoint = routeGraph.route(villageLandscape.spotIndices).closestPoint(position)
                val offsetZ = 20f
                val distance = position.toArray()[1] - boundaryPoint.toArray()[1]
                val dz = if (distance < 0) -offsetZ else offsetZ
                if (abs(distance) > abs(dz)) {
                    return
                }
                setTargetZ(actor.worldZ + (dz - distance))
                setDropTimer(2f)
                val turnCount = villageLandscape.findCrossing(position, facing, 250f)
                // A negative count means no crossing was found, but the Z target and drop timer
                // set above still apply.
                if (turnCount < 0) return
                clearCommands()
                queueCommand(1002)
                addCmd(12, 0)
                addCmd(13, dz.toInt())
                addCmd(11, turnCount)
                queueCommand(1001)
                finishCommand(3)
            }
        }
    }
}
