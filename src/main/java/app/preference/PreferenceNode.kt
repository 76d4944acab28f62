/*
 * Base for preference nodes: an id, visibility, a change signal, and run, which calls the
 * overridable onRun that does nothing by default.
 */
package app.preference

import rs.lib.mp.event.MotionSignal

abstract class PreferenceNode(val id: String) {

    /**
     * Dispatched when this node changes
     */
    val changeEvent = MotionSignal<Any?>()

    var isVisible = true

    protected open fun onRun() {
    }

    fun run() {
        onRun()
    }
}
