package callback

/**
 * A call back with no arguments.
 */
typealias Callback2 = () -> Unit
