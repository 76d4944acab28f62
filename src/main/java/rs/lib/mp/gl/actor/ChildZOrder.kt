/*
 * Keeps the children of a display container ordered by falling pseudoZ. It inserts a new child at
 * its place in that order and checks an existing order, reporting and throwing on the first pair
 * that breaks it. Children whose pseudoZ is NaN are skipped.
 */
package rs.lib.mp.gl.actor

import core.Log
import app.services.CrashlyticsFacade
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

object ChildZOrder {
    /**
     * Inserts [newChild] in z-order. Sibling order is set by the pseudoZ property.
     */
    fun insertByPseudoZ(container: DisplayContainer, newChild: DisplayObject) {
        val z = newChild.pseudoZ
        check(!z.isNaN()) { "z is NaN for a child.name=" + newChild.name }
        // Example: with child z values 5, 3, 1, a new child with z 2 goes before the 1, and a new
        // child with z 3 goes before the existing 3. When no child has z at or below the new one,
        // it is appended.
        for (other in container.children) {
            val zOther = other.pseudoZ
            if (zOther.isNaN()) {
                continue
            }
            if (zOther > z) {
                continue
            }
            container.addChildAt(newChild, container.children.indexOf(other))
            return
        }
        container.addChild(newChild)
    }

    fun checkZOrder(container: DisplayContainer) {
        var prevChild: DisplayObject? = null
        // Only neighbours are compared, so a NaN child between two others leaves that pair
        // unchecked.
        for (child in container.children) {
            if (prevChild != null) {
                val z = child.pseudoZ
                val zParent = prevChild.pseudoZ
                if (!z.isNaN() && !zParent.isNaN()) {
                    if (z > zParent) {
                        // something is wrong, report it
                        Log.error("child.name=" + child.name + ", z=" + z)
                        Log.error("prevChild.name=" + prevChild.name + ", z=" + zParent)
                        val r = CrashlyticsFacade
                        r.setString("child.name", child.name)
                        r.setString("prevChild.name", prevChild.name)
                        error("Incorrect order, child.z > prevChild.z")
                    }
                }
            }
            prevChild = child
        }
    }
}
