package app.main

/**
 * The back actions registered on the main screen; the last one added runs first.
 */
class BackCallbacks {
    private val callbacks = ArrayList<() -> Unit>()

    fun addCallback(callback: () -> Unit) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: () -> Unit) {
        callbacks.remove(callback)
    }

    /**
     * Runs the last added callback; false when there is none.
     */
    fun runLast(): Boolean {
        val callback = callbacks.lastOrNull() ?: return false
        callback()
        return true
    }
}
