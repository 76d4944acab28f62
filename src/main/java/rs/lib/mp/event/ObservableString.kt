package rs.lib.mp.event

/**
 * Text that dispatches to its observers whenever it changes; observeForever also gives the current
 * text at once.
 */
class ObservableString(value: String) : ObservableValue<String>(value) {
    fun observeForever(observer: (String) -> Unit) {
        add(observer)
        observer(value)
    }

    fun removeObserver(observer: (String) -> Unit) {
        remove(observer)
    }
}
