package rs.lib.mp.event

/**
 * Holds a value and dispatches it to the listeners whenever it changes.
 */
open class ObservableValue<T>(value: T) : MotionSignal<T>() {
    var value: T = value
        set(value) {
            if (field == value) return
            field = value
            dispatch(value)
        }

    fun set(value: T) {
        this.value = value
    }
}
