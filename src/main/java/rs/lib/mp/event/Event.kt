package rs.lib.mp.event

/**
 * Event of a named type, optionally carrying data, dispatched through a signal.
 */
open class Event @JvmOverloads constructor(
    @JvmField val type: String,
    open val data: Any? = null,
) : BaseEvent() {
    open var target: Any? = null

    /**
     * Set by a handler that took care of the event.
     */
    @JvmField
    var consumed = false

    /**
     * True once the signal has passed the event to all of its listeners.
     */
    var myIsDispatched = false
        private set

    internal fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    /**
     * Called after every listener has received the event.
     */
    protected open fun doDispatchComplete() {
    }

    override fun toString(): String {
        return "Event(type=$type)"
    }

    companion object {
        private var typeCount = 0

        /**
         * A type no other event has, for an event class of its own.
         */
        @JvmStatic
        fun createType(): String = synchronized(this) { "event${++typeCount}" }
    }
}
