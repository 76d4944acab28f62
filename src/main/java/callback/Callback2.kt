package callback

/**
 * A call back with no arguments.
 */
fun interface Callback2 {
    operator fun invoke()
}
