package app.source

import app.landscape.repo.ShowcaseItemRepository
import app.landscape.ui.CategoryViewItem
import app.state.StateResult
import rs.lib.mp.event.MotionSignal

/**
 * The landscape categories of the organizer's lists, as the server's showcase gives them.
 */
class CategorySource {
    private val showcase = ShowcaseItemRepository()

    /**
     * Dispatched when a load of the categories ends.
     */
    val onChange = MotionSignal<Any?>()

    private val stateListener: (StateResult<List<CategoryViewItem>>) -> Unit = {
        if (!it.isLoading()) onChange.dispatch(null)
    }

    init {
        showcase.stateSignal.add(stateListener)
    }

    val isLoading: Boolean
        get() = showcase.stateSignal.value.isLoading()

    /**
     * The categories known now; the first call starts their load.
     */
    fun getCategories(): List<CategoryViewItem> = showcase.composeItemList(ArrayList())

    fun reload() {
        showcase.loadMore()
    }

    fun dispose() {
        showcase.stateSignal.remove(stateListener)
        showcase.dispose()
        onChange.removeAll()
    }
}
