/*
 * Base ticker task that lets plane behaviours reach the plane's actor.
 */
package app.planes

import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.task.TickerTask

abstract class PlaneComponent(@JvmField var plane: Plane): TickerTask() {

    val actor: PhysicsActor get() = plane.actor

}
