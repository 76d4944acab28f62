/*
 * Keeps a list of listeners, each a lambda, an ObjectEventListener or a VoidEventListener, and
 * calls them with every dispatched value. The many add, subscribe, listen, once and remove
 * variants all go through addEntry and removeEntry, which keep at most one entry per listener.
 * Dispatch walks a copy of the list and asks takeForCall, under the same lock, whether each entry
 * is still live, so listeners may add or remove others while a dispatch runs.
 */
package rs.lib.mp.event

/**
 * Calls its listeners, in the order they were added, with each dispatched value. A listener
 * removed while a dispatch is running is not called any more; one added again is still called once.
 */
open class MotionSignal<T> {
    /**
     * Entries compare by identity, so a listener removed and added again gets a new entry that a
     * running dispatch's copy does not hold, and that dispatch skips it.
     */
    private class Entry(val listener: Any, val once: Boolean)

    /**
     * Every access holds this list's lock, and listeners are never called while it is held.
     */
    private val entries = ArrayList<Entry>()

    fun add(listener: (T) -> Unit) {
        addEntry(listener, false)
    }

    fun add(listener: ObjectEventListener<in T>) {
        addEntry(listener, false)
    }

    fun addListener(listener: (T) -> Unit) {
        addEntry(listener, false)
    }

    fun addListener(listener: ObjectEventListener<in T>) {
        addEntry(listener, false)
    }

    fun subscribe(listener: (T) -> Unit) {
        addEntry(listener, false)
    }

    fun subscribe(listener: ObjectEventListener<in T>) {
        addEntry(listener, false)
    }

    fun listen(listener: (T) -> Unit) {
        addEntry(listener, false)
    }

    fun addCallback(listener: (T) -> Unit) {
        addEntry(listener, false)
    }

    fun unsubscribe(listener: (T) -> Unit) {
        removeEntry(listener)
    }

    fun removeCallback(listener: (T) -> Unit) {
        removeEntry(listener)
    }

    /**
     * The listener is removed before it is called for the first time.
     */
    fun once(listener: (T) -> Unit) {
        addEntry(listener, true)
    }

    fun once(listener: ObjectEventListener<in T>) {
        addEntry(listener, true)
    }

    fun addOnce(listener: (T) -> Unit) {
        addEntry(listener, true)
    }

    fun addOnce(listener: ObjectEventListener<in T>) {
        addEntry(listener, true)
    }

    fun remove(listener: (T) -> Unit) {
        removeEntry(listener)
    }

    fun remove(listener: ObjectEventListener<in T>) {
        removeEntry(listener)
    }

    fun removeListener(listener: (T) -> Unit) {
        removeEntry(listener)
    }

    fun removeListener(listener: ObjectEventListener<in T>) {
        removeEntry(listener)
    }

    fun addHandler(listener: (T) -> Unit) {
        addEntry(listener, false)
    }

    fun removeHandler(listener: (T) -> Unit) {
        removeEntry(listener)
    }

    fun hasHandler(listener: (T) -> Unit): Boolean = hasListener(listener)

    fun add(listener: VoidEventListener) {
        addEntry(listener, false)
    }

    fun remove(listener: VoidEventListener) {
        removeEntry(listener)
    }

    /**
     * Only empties the list; the signal still takes new listeners afterwards.
     */
    fun dispose() {
        removeAll()
    }

    fun removeAll() {
        synchronized(entries) {
            entries.clear()
        }
    }

    fun clear() {
        removeAll()
    }

    fun hasListeners(): Boolean {
        synchronized(entries) {
            return entries.isNotEmpty()
        }
    }

    fun hasListener(listener: (T) -> Unit): Boolean {
        synchronized(entries) {
            return entries.any { it.listener == listener }
        }
    }

    fun hasListener(listener: ObjectEventListener<in T>): Boolean = contains(listener)

    fun contains(listener: ObjectEventListener<in T>): Boolean {
        synchronized(entries) {
            return entries.any { it.listener == listener }
        }
    }

    /**
     * An [Event] value is marked dispatched after the last listener has run.
     */
    open fun dispatch(value: T? = null) {
        // Working on a copy avoids a ConcurrentModificationException when listeners change the
        // list, and entries added now wait for the next dispatch.
        val snapshot = synchronized(entries) { ArrayList(entries) }
        for (entry in snapshot) {
            // A once entry leaves the list before it runs, so a dispatch started from inside that
            // listener cannot call it again.
            if (!takeForCall(entry)) continue
            val listener = entry.listener
            @Suppress("UNCHECKED_CAST")
            if (listener is VoidEventListener) {
                listener.onEvent()
            } else if (listener is ObjectEventListener<*>) {
                (listener as ObjectEventListener<T?>).onEvent(value)
            } else {
                (listener as (T?) -> Unit).invoke(value)
            }
        }
        // If a listener throws, the exception leaves dispatch before this line, and the event is
        // not marked dispatched.
        if (value is Event) {
            value.dispatchComplete()
        }
    }

    /**
     * False when the entry was removed meanwhile; a once entry leaves the list here.
     */
    private fun takeForCall(entry: Entry): Boolean {
        synchronized(entries) {
            if (!entries.contains(entry)) return false
            if (entry.once) entries.remove(entry)
            return true
        }
    }

    private fun addEntry(listener: Any, once: Boolean) {
        synchronized(entries) {
            // The first kind added wins: once(f) followed by add(f) leaves f as a once entry,
            // dropped at the next dispatch.
            if (entries.any { it.listener == listener }) return
            entries.add(Entry(listener, once))
        }
    }

    private fun removeEntry(listener: Any) {
        synchronized(entries) {
            // Removes the first match only, which is enough, since addEntry allows one entry per
            // listener.
            val index = entries.indexOfFirst { it.listener == listener }
            if (index != -1) entries.removeAt(index)
        }
    }

    /**
     * ObservableProperty overrides this to also pass the current value at once; here it only adds.
     */
    open fun observe(listener: (T) -> Unit) {
        addEntry(listener, false)
    }
}
