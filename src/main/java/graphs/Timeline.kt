package graphs

import geom.Vector2

/**
 * The walking graph of a landscape: nodes on the ground plane (x, z) under sparse ids, joined by
 * edges. Actors walk between nodes and snap onto the edges.
 */
class Timeline {
    /** A node; its position is (world x, world z). */
    class Node(val id: Int, private val pos: Vector2) {
        val position: Vector2
            get() = Vector2(pos)

        val point: Vector2
            get() = Vector2(pos)

        fun position(): Vector2 = Vector2(pos)

        fun point(): Vector2 = Vector2(pos)

        @JvmName("pointValue")
        fun getPoint(): Vector2 = Vector2(pos)
    }

    class Edge(private val from: Int, private val to: Int) {
        fun fromId(): Int = from

        fun toId(): Int = to
    }

    private val nodes = LinkedHashMap<Int, Node>()
    private val edges = ArrayList<Edge>()

    fun addNode(id: Int, position: Vector2) {
        nodes[id] = Node(id, Vector2(position))
    }

    fun addEdge(from: Int, to: Int) {
        edges.add(Edge(from, to))
    }

    fun getNodes(): Map<Int, Node> = nodes

    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("No node $id")

    fun node(id: Int): Node = getNode(id)

    fun edgeCount(): Int = edges.size

    fun getEdge(i: Int): Edge? = edges.getOrNull(i)

    /** A graph of the nodes [ids] of this one, each joined to the next. */
    fun route(ids: List<Int>): Timeline {
        val route = Timeline()
        for (id in ids) route.addNode(id, getNode(id).position)
        for (i in 1 until ids.size) route.addEdge(ids[i - 1], ids[i])
        return route
    }

    /** The id of the node furthest to the left (smallest x). */
    fun leftEndId(): Int = nodes.values.minBy { it.position.x }.id

    /** The id of the node furthest to the right (largest x). */
    fun rightEndId(): Int = nodes.values.maxBy { it.position.x }.id

    /** The point on the edges (or the only node) nearest to [p]. */
    fun closestPoint(p: Vector2): Vector2 {
        var best = nodes.values.firstOrNull()?.position ?: return Vector2(p)
        var bestDist = Float.MAX_VALUE
        for (edge in edges) {
            val a = getNode(edge.fromId()).position
            val d = getNode(edge.toId()).position - a
            val len2 = d.x * d.x + d.y * d.y
            val t = if (len2 == 0f) 0f else (((p.x - a.x) * d.x + (p.y - a.y) * d.y) / len2).coerceIn(0f, 1f)
            val q = a + d * t
            val dist = (q - p).length()
            if (dist < bestDist) {
                bestDist = dist
                best = q
            }
        }
        return best
    }

    fun nearestPoint(p: Vector2): Vector2 = closestPoint(p)

    fun projectPoint(p: Vector2): Vector2 = closestPoint(p)

    /** The id of the node nearest to [p]. */
    fun findNearest(p: Vector2): Int = nodes.values.minBy { (it.position - p).length() }.id

    /** The ids on the path of fewest edges from the node nearest [from] to node [to], both ends included. */
    fun findRoute(from: Vector2, to: Int): List<Int> {
        val start = findNearest(from)
        val previous = hashMapOf(start to start)
        val queue = ArrayDeque(listOf(start))
        while (queue.isNotEmpty() && to !in previous) {
            val id = queue.removeFirst()
            for (edge in edges) {
                val next = when (id) {
                    edge.fromId() -> edge.toId()
                    edge.toId() -> edge.fromId()
                    else -> continue
                }
                if (next !in previous) {
                    previous[next] = id
                    queue.addLast(next)
                }
            }
        }
        val route = arrayListOf(to)
        while (route.last() != start) route.add(previous.getValue(route.last()))
        return route.reversed()
    }
}
