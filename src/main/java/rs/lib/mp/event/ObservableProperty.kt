package rs.lib.mp.event

/**
 * Holds a value and dispatches it to the listeners when setValue changes it; observe also gives
 * the current value at once.
 */
class ObservableProperty<T>(private var value: T) : MotionSignal<T>() {
    fun getValue(): T = value

    fun setValue(value: T) {
        if (this.value == value) return
        this.value = value
        dispatch(value)
    }

    override fun observe(listener: (T) -> Unit) {
        add(listener)
        listener(value)
    }
}
