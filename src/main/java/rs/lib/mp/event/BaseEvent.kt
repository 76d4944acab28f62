package rs.lib.mp.event

/**
 * Common base of the events listeners receive.
 */
abstract class BaseEvent
