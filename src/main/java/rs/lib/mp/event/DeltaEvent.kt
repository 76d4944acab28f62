package rs.lib.mp.event

/**
 * Change event carrying the delta that describes what changed.
 */
open class DeltaEvent(type: String, val delta: Any?) : DataEvent(type, delta)
