package app.guide

import app.landscape.repo.ShowcaseItemRepository
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import app.state.StateResult
import i18n.Localizer
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel

/**
 * The new landscapes of the showcase, for the new landscapes screen and its guide: the new
 * landscapes gathered in one category first, then the categories that are new themselves.
 */
class NewLandscapesViewModel : ViewModel() {
    val categories = ObservableValue<List<CategoryViewItem>?>(null)
    val landscapeSelected = MotionSignal<LandscapeViewItem?>()
    private val repository = ShowcaseItemRepository()
    private val stateListener: (StateResult<List<CategoryViewItem>>) -> Unit = { onStateChange(it) }

    fun loadCategories() {
        repository.stateSignal.add(stateListener)
        repository.loadMore()
    }

    private fun onStateChange(state: StateResult<List<CategoryViewItem>>) {
        if (state.isLoading() || state.isIdle()) return
        categories.value = buildCategories(state.data ?: emptyList())
    }

    private fun buildCategories(list: List<CategoryViewItem>): List<CategoryViewItem> {
        val result = ArrayList<CategoryViewItem>()
        val newItems = list.flatMap { category -> category.items.filter { it.isNew } }
        if (newItems.isNotEmpty()) {
            val category = CategoryViewItem(NEW_CATEGORY_ID, Localizer.localize("New landscapes"))
            category.items = newItems.toMutableList()
            result.add(category)
        }
        result.addAll(list.filter { it.isNew })
        return result
    }

    fun selectLandscape(item: LandscapeViewItem) {
        landscapeSelected.dispatch(item)
    }

    /**
     * The first landscape of the first category; the categories must be loaded and not empty.
     */
    fun getDefaultLandscapeId(): String {
        return checkNotNull(categories.value).first().items.first().landscapeId
    }

    /**
     * A guide that ran to its end marks the showcase categories it offered as notified.
     */
    fun onGuideFinish(isCancelled: Boolean) {
        if (isCancelled) return
        for (category in categories.value ?: emptyList()) {
            if (category.isServerCategory) repository.markGroupNotified(category)
        }
    }

    override fun onDispose() {
        repository.stateSignal.remove(stateListener)
        repository.dispose()
        categories.removeAll()
        landscapeSelected.removeAll()
    }

    companion object {
        const val NEW_CATEGORY_ID = "newww"
    }
}
