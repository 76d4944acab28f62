package graphs

import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Test

class TimelineTest {
    private fun village(): Timeline = Timeline().apply {
        addNode(24, Vector2(-1250f, 295f))
        addNode(5, Vector2(-270f, 289f))
        addNode(0, Vector2(-30f, 289f))
        addNode(2, Vector2(70f, 455f))
        addEdge(24, 5)
        addEdge(5, 0)
        addEdge(0, 2)
    }

    @Test
    fun actorsSnapOntoTheNearestEdgeOfTheirRoute() {
        val route = village().route(listOf(24, 5, 0))
        assertEquals(24, route.leftEndId())
        assertEquals(0, route.rightEndId())
        // Between nodes 5 and 0 the road runs at depth 289: a point above it snaps straight down.
        val p = route.closestPoint(Vector2(-150f, 400f))
        assertEquals(-150f, p.x, 0.001f)
        assertEquals(289f, p.y, 0.001f)
        // Beyond the route's end the point snaps to the end node, not to node 2 left out of it.
        val end = route.closestPoint(Vector2(70f, 455f))
        assertEquals(-30f, end.x, 0.001f)
        assertEquals(289f, end.y, 0.001f)
    }
}
