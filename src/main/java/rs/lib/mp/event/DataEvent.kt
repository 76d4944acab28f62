package rs.lib.mp.event

/**
 * Event whose data is the point of the event.
 */
open class DataEvent(type: String, data: Any?) : Event(type, data)
