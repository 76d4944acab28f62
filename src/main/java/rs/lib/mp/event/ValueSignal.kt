package rs.lib.mp.event

/**
 * Keeps the latest value and dispatches every update to the listeners.
 */
class ValueSignal<T>(var value: T) : MotionSignal<T>() {
    fun update(value: T) {
        this.value = value
        dispatch(value)
    }
}
