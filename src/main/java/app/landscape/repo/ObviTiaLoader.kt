package app.landscape.repo

import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeActionItem
import app.landscape.ui.LandscapeViewItem
import app.landscape.ui.ObviTiaState
import app.source.CategorySource
import core.Log
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Loads the categories of an organizer list from its source into [categories], and reports each
 * category's state to the category listener once the load ends.
 */
class ObviTiaLoader(private val name: String) {
    val categories = ObservableValue<List<CategoryViewItem>?>(null)

    /**
     * Dispatched with a [LandscapeActionItem] when an item was reloaded in place.
     */
    val onItemUpdate = MotionSignal<Any?>()

    private var source: CategorySource? = null
    private var categoryListener: ((Any?) -> Unit)? = null
    private val states = HashMap<String, ObviTiaState>()
    private val sourceListener: (Any?) -> Unit = { publish() }

    fun setSource(source: CategorySource) {
        this.source = source
        source.onChange.add(sourceListener)
    }

    /**
     * The listener is called with the [ObviTiaState] of every category after each load.
     */
    fun setCategoryListener(listener: (Any?) -> Unit) {
        categoryListener = listener
    }

    fun isLoading(): Boolean = source?.isLoading ?: false

    fun load() {
        val source = checkNotNull(source)
        Log.info(name, "load")
        if (source.isLoading) return
        val list = source.getCategories()
        // An empty list means the first load has only started; the source's change brings the rest.
        if (list.isEmpty()) return
        publish()
    }

    private fun publish() {
        val source = this.source ?: return
        val list = source.getCategories()
        categories.value = list
        for ((index, category) in list.withIndex()) {
            val state = states.getOrPut(category.categoryId) { ObviTiaState(category.categoryId) }
            state.index = index
            state.isLoaded = true
            categoryListener?.invoke(state)
        }
    }

    /**
     * Gives an item that was listed without its landscape info the info known now.
     */
    fun loadItem(item: LandscapeViewItem) {
        val info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: return
        val category = categories.value?.firstOrNull { it.categoryId == item.category } ?: return
        val index = category.items.indexOfFirst { it.landscapeId == item.landscapeId }
        if (index == -1) return
        val loaded = item.copy()
        loaded.info = info
        loaded.needsLoading = false
        category.items[index] = loaded
        onItemUpdate.dispatch(LandscapeActionItem.updated(index, loaded))
    }

    /**
     * Only items that offer the action mode and are not placeholders can be picked in it.
     */
    fun isSelectable(item: LandscapeViewItem): Boolean = item.supportsActionMode && !item.isStub

    fun dispose() {
        source?.onChange?.remove(sourceListener)
        source?.dispose()
        source = null
        categoryListener = null
        categories.removeAll()
        onItemUpdate.removeAll()
    }
}
