package rs.lib.mp.event

/**
 * Signal that keeps the last value it dispatched.
 */
class EventDispatcher<T>(value: T) : MotionSignal<T>() {
    var value: T = value
        private set

    override fun dispatch(value: T?) {
        @Suppress("UNCHECKED_CAST")
        this.value = value as T
        super.dispatch(value)
    }
}
