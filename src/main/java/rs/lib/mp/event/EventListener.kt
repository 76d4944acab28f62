package rs.lib.mp.event

/**
 * Listener of one typed value per event.
 */
interface EventListener<T> : ObjectEventListener<T> {
    companion object {
        fun <T> create(callback: (T) -> Unit): EventListener<T> = object : EventListener<T> {
            override fun onEvent(value: T) {
                callback(value)
            }
        }
    }
}
