package rs.lib.mp.event

/**
 * Makes listeners from lambdas.
 */
object EventListeners {
    fun <T> create(callback: (T) -> Unit): EventListener<T> = EventListener.create(callback)
}
