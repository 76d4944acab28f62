package rs.lib.mp.event

/**
 * Calls its argument-less listeners, in the order they were added, on each dispatch.
 */
class Callbacks {
    private val listeners = ArrayList<() -> Unit>()

    fun add(listener: () -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun subscribe(listener: () -> Unit) {
        add(listener)
    }

    fun addCallback(listener: () -> Unit) {
        add(listener)
    }

    fun remove(listener: () -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    fun contains(listener: () -> Unit): Boolean = synchronized(listeners) { listeners.contains(listener) }

    /**
     * Calls the listeners and drops them.
     */
    fun dispatchOnce() {
        val snapshot = synchronized(listeners) { ArrayList(listeners).also { listeners.clear() } }
        snapshot.forEach { it() }
    }

    fun dispatch() {
        val snapshot = synchronized(listeners) { ArrayList(listeners) }
        snapshot.forEach { it() }
    }
}
