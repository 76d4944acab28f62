package rs.lib.mp.event

/**
 * Signal whose values are not typed.
 */
open class Signal : MotionSignal<Any?>()
