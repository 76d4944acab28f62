/*
 * Aliases and top-level functions that give more names to EventListeners and EventListener.create.
 */
package rs.lib.mp.event

typealias EventListenerFactory = EventListeners

typealias Listener = EventListeners

typealias ListenerWrapper = EventListeners

fun <T> createListener(callback: (T) -> Unit): EventListener<T> = EventListener.create(callback)

fun createEventListener(callback: (Any?) -> Unit): EventListener<Any?> = EventListener.create(callback)
