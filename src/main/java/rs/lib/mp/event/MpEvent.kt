package rs.lib.mp.event

/**
 * Base of the display and input events of the renderer.
 */
open class MpEvent(type: String) : Event(type)
