/*
 * Sorts a container's children into falling pseudoZ order in place, as a selection sort: for each
 * position it finds the largest later z and puts that child there.
 */
package rs.lib.mp.gl.actor

import core.Log
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

object PseudoZSorter {
    /**
     *
     * Move siblings of DisplayObjectContainer [container] in z-order
     * set by 'z' property.
     * @param container - DisplayObjectContainer
     */
    @JvmStatic
    fun sortByPseudoZ(container: DisplayContainer) {
        // The count is read once, so the loop expects addChildAt to leave the number of children
        // unchanged.
        val n = container.children.size
        var i = 0
        while (i < n) {
            val childa = container.getChildAt(i)
            var qMax = childa.pseudoZ
            if (!qMax.isNaN()) {
                var maxChild: DisplayObject? = null
                var j = i
                while (j < n) {
                    val childb = container.getChildAt(j)
                    val q = childb.pseudoZ
                    // A NaN q never compares greater, so NaN children are never picked. Example: z
                    // 1, 3, 2 becomes 3, 1, 2 and then 3, 2, 1.
                    if (q > qMax) {
                        qMax = q
                        maxChild = childb
                    }
                    j++
                }
                if (maxChild != null) {
                    if (maxChild === childa) {
                        Log.error("unexpected")
                    }
                    container.addChildAt(maxChild, container.children.indexOf(childa))
                }
            }
            i++
        }
    }
}
