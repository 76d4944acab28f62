package rs.lib.mp.event

/**
 * Event carrying a new value.
 */
open class ValueEvent(type: String, val value: Any?) : Event(type, value)
