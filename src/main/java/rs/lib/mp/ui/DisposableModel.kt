package rs.lib.mp.ui

/**
 * A model that lets go of what it holds when disposed; onDispose runs once.
 */
abstract class DisposableModel {
    var isDisposed = false
        private set

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }

    protected open fun onDispose() {
    }
}
