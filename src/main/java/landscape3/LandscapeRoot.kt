package landscape3

import rs.lib.mp.event.Event

/**
 * The top part of a landscape's part tree; the landscape drives the tree through it.
 */
class LandscapeRoot(landscape: Landscape) : LandscapePart(landscape, null) {
    init {
        name = "root"
        container = landscape
    }

    fun dispose() {
        dispose4()
    }

    fun collectPreloadTasks() = collectPreloadTask()

    /**
     * Hands the action to the parts, the first whose name matches plays it (a surprise's "fiesta"),
     * and sends it to the context's listeners as an [Event] of type "action".
     */
    fun handleAction(action: String?) {
        if (action != null) hasPartNamed(action)
        context.onEvent.dispatch(Event(EVENT_ACTION, action))
    }

    companion object {
        const val EVENT_ACTION = "action"

        /**
         * Landscapes are drawn without their optional decorations
         */
        var simplified = false

        fun isSimplified(): Boolean = simplified
    }
}
