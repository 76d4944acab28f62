// Stand-in for the native physics engine that landscapes build their worlds in: worlds and bodies are only counted, nothing is simulated.
package platform

object CoroutineManager2 {
    val worldFactory = WorldFactory()

    class WorldFactory {
        val physics = Physics()
    }

    class Physics {
        private var lastWorldId = 0L
        private var lastBodyId = 0L

        fun createWorld(gravity: Float, timeStep: Float): Long = ++lastWorldId

        fun clearWorld(worldId: Long) {
        }

        fun destroyWorld(worldId: Long) {
        }

        fun createBody(worldId: Long, x: Float, y: Float, rotation: Float): Long = ++lastBodyId

        fun addPlaneShape(body: Long, offset: Float) {
        }
    }
}
