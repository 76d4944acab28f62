/*
 * Holds one queued deferred lambda; Deferrer sets isCancelled to skip it.
 */
package rs.lib.mp.thread

class DeferredItem(
    val lambda: () -> Unit,
    private val name: String
) {
    var isCancelled: Boolean = false
}
