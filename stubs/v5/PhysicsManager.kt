// Stand-in for the native physics engine: no solver here, so each body keeps the pose it was made with.
package v5

class PhysicsManager {
    class World {
        private val poses = ArrayList<FloatArray>()

        fun createBody(time: Long, x: Float, y: Float, rotation: Float, friction: Float = 0.4f, density: Float = 1f, restitution: Float = 0f, linearDamping: Float = 0f, angularDamping: Float = 0f): Long {
            poses.add(floatArrayOf(x, y, rotation))
            return (poses.size - 1).toLong()
        }

        fun addBoxShape(body: Long, width: Float, height: Float, offset: Float) {
        }

        fun addConvexShape(body: Long, coords: FloatArray, offset: Float) {
        }

        fun createJointBall(bodyA: Long, bodyB: Long, anchorAX: Float, anchorAY: Float, anchorBX: Float, anchorBY: Float): Long = 0L

        fun applyTorque(body: Long, torque: Float) {
        }

        fun getBodyTransform(body: Long): FloatArray? = poses.getOrNull(body.toInt())

        fun setBodyPosition(body: Long, x: Float, y: Float) {
            val pose = poses.getOrNull(body.toInt()) ?: return
            pose[0] = x
            pose[1] = y
        }

        fun setWind(directionX: Float, force: Float, turbulence: Float) {
        }

        fun setJointLengthFactor(joint: Long, factor: Float) {
        }
    }

    val world = World()

    companion object {
        val instance = PhysicsManager()

        fun getWorldPhysicsHost(): PhysicsManager = instance
    }
}
