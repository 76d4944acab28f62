/*
 * Shows, for debugging, a fixed walk graph of the village as faint white lines and numbered
 * circles. buildGraph hard-codes node positions as (x, depth) pairs plus the links between them,
 * and the lazy graph property builds it on first read. updateDebugOverlay shows the graph when
 * customJson has "navGraph" true or the landscape is active, and does work only when that choice
 * changes. On the first show it adds LandscapeActor children named debug_edge and debug_node to
 * the life part's container. Later calls only toggle their visibility by name, and they need
 * landscape info and the model's projector to be present.
 */
package app.landscape2

import geom.Vector2
import graphics.sprite.FontStyle
import graphics.sprite.TextLabelFactory
import graphs.Timeline
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.Segment
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Debug overlay for navigation graph visualization.
 * Shows edges and nodes of the navigation graph when enabled in customJson (navGraph: true)
 * or when landscape is active.
 */
class NavGraphOverlay(private val landscape: HouseLandscape) {
    /**
     * buildGraph runs once, on the first read of graph, and the result is reused after that.
     */
    private val graphLazy = lazy { buildGraph() }
    /**
     * Last visibility applied; it starts false, so a first call that resolves to hidden returns
     * without touching the container.
     */
    private var debugVisible = false

    val graph: Timeline
        get() = graphLazy.value

    fun updateDebugOverlay() {
        // Throws IllegalStateException if landscape info is not loaded yet.
        val requireLandscapeInfo = checkNotNull(landscape.landscapeInfoOrNull)
        val customJson = requireLandscapeInfo.customJson
        // A missing "navGraph" key counts as false.
        val navGraphEnabled = JsonHelper.getBoolean(customJson, "navGraph", false)
        val visible = navGraphEnabled || landscape.isActive
        if (debugVisible == visible) return
        debugVisible = visible
        val container = landscape.life.getContainer()
        // check if debug objects are already created
        var found = false
        // Scans only direct children of the container; finding any debug object means the set was
        // already built, so it is only toggled.
        for (child in container.children) {
            if (child.name == "debug_edge" || child.name == "debug_node") {
                child.isVisible = visible
                found = true
            }
        }
        // Built only when showing with nothing there yet; hiding before any build just records the
        // state.
        if (visible && !found) {
            val projector = landscape.model.projector
            for (i in 0 until graph.edgeCount()) {
                // Position values hold x at [0] and depth at [1]; both ends are projected at
                // ground height 0, e.g. edge 0→23 runs from (-31.25, 289) to (15.62, 287).
                val edge = checkNotNull(graph.getEdge(i))
                val nodeA = graph.getNode(edge.fromId()).position().values
                val nodeB = graph.getNode(edge.toId()).position().values
                val segment = Segment()
                // 16777215 is 0xFFFFFF, so lines are white at 15% opacity.
                segment.color = 16777215
                segment.alpha = 0.15f
                segment.startPoint = (
                    Vector2(
                        projector.projectX(nodeA[0], nodeA[1]),
                        projector.projectY(0f, nodeA[1])
                    )
                )
                segment.endPoint = (
                    Vector2(
                        projector.projectX(nodeB[0], nodeB[1]),
                        projector.projectY(0f, nodeB[1])
                    )
                )
                segment.thickness = 1f
                val actor =
                    LandscapeActor(landscape.model, segment)
                actor.name = "debug_edge"
                container.addChild(actor)
            }
            // Each circle's label is the map key from getNodes, shown as an Int.
            for ((index, node) in graph.getNodes()) {
                val position = node.position()
                val debugNode = CircleShape()
                debugNode.color = 16777215
                debugNode.alpha = 0.15f
                debugNode.radius = 15f
                val actor = LandscapeActor(landscape.model, debugNode)
                actor.name = "debug_node"
                // Nodes sort by depth with the scene because worldZ takes the node's depth and
                // z-order updates are on; edge actors leave that flag unset.
                actor.isZOrderUpdateEnabled = true
                actor.worldX = position.values[0]
                actor.worldY = 0f
                actor.worldZ = position.values[1]
                container.addChild(actor)
                val font = FontStyle("sans-serif", 25)
                val labelSprite = TextLabelFactory.createDefaultTextField(font)
                labelSprite.setText(index.toInt().toString())
                // With radius 15 the label sits at x -7.5 and y -11.25 from the node centre.
                labelSprite.x = -debugNode.radius / 2
                labelSprite.y = -debugNode.radius * 6 / 8
                labelSprite.pivotY = debugNode.pivotY
                labelSprite.color = 0
                labelSprite.alpha = 0.7f
                labelSprite.layout()
                actor.addChild(labelSprite)
            }
        }
    }

    /**
     * Node ids are sparse numbers up to 43, and every edge uses ids added above. Nodes 27 and 28
     * have no edges, so they appear only as circles.
     */
    private fun buildGraph(): Timeline {
        val navGraph = Timeline()
        navGraph.addNode(24, Vector2(-1249.9999f, 295.0f))
        navGraph.addNode(5, Vector2(-270.0f, 289.0f))
        navGraph.addNode(0, Vector2(-31.249998f, 289.0f))
        navGraph.addNode(23, Vector2(15.624999f, 287.0f))
        navGraph.addNode(1, Vector2(203.12498f, 287.0f))
        navGraph.addNode(21, Vector2(601.56244f, 303.0f))
        navGraph.addNode(22, Vector2(1437.4999f, 352.0f))
        navGraph.addNode(33, Vector2(-878.0f, 363.0f))
        // Rows near the house are set from houseZ - 5 = 455: +45 gives 500, +100 gives 555, -50
        // gives 405 and -68 gives 387.
        navGraph.addNode(12, Vector2(-390.62497f, HouseLandscape.houseZ - 5.0f + 45.0f))
        navGraph.addNode(14, Vector2(-434.37497f, HouseLandscape.houseZ - 5.0f + 100.0f))
        navGraph.addNode(15, Vector2(-445.31247f, 610.0f))
        navGraph.addNode(20, Vector2(190.62498f, HouseLandscape.houseZ - 5.0f + 45.0f))
        navGraph.addNode(13, Vector2(210.93748f, HouseLandscape.houseZ - 5.0f + 100.0f))
        navGraph.addNode(11, Vector2(199.99998f, 610.0f))
        navGraph.addNode(42, Vector2(281.24997f, 610.0f))
        navGraph.addNode(10, Vector2(-343.74997f, 610.0f))
        navGraph.addNode(29, Vector2(517.18744f, 610.0f))
        navGraph.addNode(30, Vector2(703.12494f, 610.0f))
        navGraph.addNode(31, Vector2(1249.9999f, 620.0f))
        navGraph.addNode(32, Vector2(2812.4998f, 630.0f))
        navGraph.addNode(37, Vector2(-1312.4999f, 640.0f))
        navGraph.addNode(43, Vector2(-531.24994f, 610.0f))
        navGraph.addNode(38, Vector2(-1718.7499f, 640.0f))
        navGraph.addNode(39, Vector2(-2343.7498f, 640.0f))
        navGraph.addNode(25, Vector2(328.12497f, 530.0f))
        navGraph.addNode(26, Vector2(421.87497f, 530.0f))
        navGraph.addNode(27, Vector2(0.0f, 630.0f))
        navGraph.addNode(28, Vector2(993.74994f, 610.0f))
        navGraph.addNode(9, Vector2(-328.12497f, HouseLandscape.houseZ - 5.0f))
        navGraph.addNode(34, Vector2(-187.49998f, HouseLandscape.houseZ - 5.0f))
        navGraph.addNode(2, Vector2(70.31249f, HouseLandscape.houseZ - 5.0f))
        navGraph.addNode(3, Vector2(150.0f, HouseLandscape.houseZ - 5.0f))
        navGraph.addNode(18, Vector2(250.0f, HouseLandscape.houseZ - 5.0f - 50.0f))
        navGraph.addNode(40, Vector2(310.0f, HouseLandscape.houseZ - 5.0f - 50.0f))
        navGraph.addNode(35, Vector2(-179.68748f, 287.0f + 46.0f))
        navGraph.addNode(7, Vector2(-300.0f, 327.0f))
        navGraph.addNode(8, Vector2(-440.0f, HouseLandscape.houseZ - 5.0f - 68.0f))
        navGraph.addNode(36, Vector2(-468.74997f, HouseLandscape.houseZ - 5.0f + 0))
        // Edges are added after all nodes, so each id already exists when it is linked.
        navGraph.addEdge(0, 23)
        navGraph.addEdge(23, 1)
        navGraph.addEdge(1, 21)
        navGraph.addEdge(21, 22)
        navGraph.addEdge(0, 2)
        navGraph.addEdge(2, 3)
        navGraph.addEdge(3, 1)
        navGraph.addEdge(24, 5)
        navGraph.addEdge(5, 0)
        navGraph.addEdge(5, 7)
        navGraph.addEdge(5, 8)
        navGraph.addEdge(7, 9)
        navGraph.addEdge(8, 36)
        navGraph.addEdge(12, 43)
        navGraph.addEdge(9, 36)
        navGraph.addEdge(36, 43)
        navGraph.addEdge(9, 34)
        navGraph.addEdge(34, 2)
        navGraph.addEdge(3, 18)
        navGraph.addEdge(18, 40)
        navGraph.addEdge(8, 33)
        navGraph.addEdge(34, 35)
        navGraph.addEdge(9, 12)
        navGraph.addEdge(12, 14)
        navGraph.addEdge(14, 15)
        navGraph.addEdge(15, 10)
        navGraph.addEdge(10, 11)
        navGraph.addEdge(15, 11)
        navGraph.addEdge(11, 42)
        navGraph.addEdge(42, 29)
        navGraph.addEdge(29, 30)
        navGraph.addEdge(30, 31)
        navGraph.addEdge(31, 32)
        navGraph.addEdge(15, 43)
        navGraph.addEdge(43, 37)
        navGraph.addEdge(37, 38)
        navGraph.addEdge(38, 39)
        navGraph.addEdge(11, 13)
        navGraph.addEdge(42, 20)
        navGraph.addEdge(13, 20)
        navGraph.addEdge(20, 3)
        navGraph.addEdge(20, 25)
        navGraph.addEdge(25, 26)
        return navGraph
    }
}
