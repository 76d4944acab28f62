/*
 * Inserts a display object into target just ahead of reference, appending it at the end when
 * reference is null or is not one of target's children.
 */
package ui.widgets

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

class ChildInserter(private var target: DisplayContainer, private var reference: DisplayObject? = null) {
    fun insertBefore(dob: DisplayObject) {
        val arr = target.children
        val index = if (reference != null) {
            arr.indexOf(reference)
        }
        else -1
        if (index == -1) {
            target.addChild(dob)
        } else {
            target.addChildAt(dob, index)
        }
    }
}
