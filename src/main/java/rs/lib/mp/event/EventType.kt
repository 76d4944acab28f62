package rs.lib.mp.event

/**
 * The type names that model objects give the events they dispatch; an instance is the value of a
 * change signal that carries nothing else.
 */
class EventType {
    companion object {
        /**
         * Type of the event that carries a fresh delta of changes.
         */
        @JvmStatic
        fun create(): String = "create"

        /**
         * Type of the event that tells that something happened to the object.
         */
        @JvmStatic
        fun eventHappened(): String = "eventHappened"
    }
}
