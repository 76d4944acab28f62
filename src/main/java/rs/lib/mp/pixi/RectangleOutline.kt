/*
 * Draws a rectangle outline as four Segment children, each 2 units thick, whose endpoint
 * coordinates are rewritten whenever width or height is set. Setting color pushes it to every
 * child.
 */
package rs.lib.mp.pixi

class RectangleOutline : DisplayContainer() {
    private var currentColor = 0
    
    private val leftEdge = Segment()
    private val topEdge = Segment()
    private val rightEdge = Segment()
    private val bottomEdge = Segment()

    init {
        addChild(leftEdge)
        addChild(topEdge)
        addChild(rightEdge)
        addChild(bottomEdge)
        for (child in children) {
            (child as Segment).thickness = 2f
        }
    }

    override var color: Int
        get() = currentColor
        set(color) {
            currentColor = color
            for (child in children) {
                child.color = color
            }
        }

    var height = 0f
        set(value) {
            // Only y coordinates are written here and only x coordinates in width. With the rest
            // at zero, the segments run (0,0)-(0,h), (w,0)-(w,h), (0,0)-(w,0) and (0,h)-(w,h).
            field = value
            leftEdge.endPoint.data[1] = value
            topEdge.endPoint.data[1] = value
            bottomEdge.startPoint.data[1] = value
            bottomEdge.endPoint.data[1] = value
        }

    var width = 0f
        set(value) {
            field = value
            topEdge.startPoint.data[0] = value
            topEdge.endPoint.data[0] = value
            rightEdge.endPoint.data[0] = value
            bottomEdge.endPoint.data[0] = value
        }
}
