package rs.lib.mp.event

/**
 * Lets code use the name NamedEvent for the same class as MpEvent.
 */
typealias NamedEvent = MpEvent
