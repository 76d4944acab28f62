package rs.lib.mp.ui

/**
 * A screen's model kept by ViewModelProvider; onDispose runs once its owner is gone for good.
 */
abstract class ViewModel : androidx.lifecycle.ViewModel() {
    protected open fun onDispose() {
    }

    override fun onCleared() {
        onDispose()
    }
}
