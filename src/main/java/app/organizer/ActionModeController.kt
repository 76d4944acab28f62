package app.organizer

import app.landscape.repo.ImportedLandscapeRepository
import app.landscape.repo.MelvaDexRepository
import app.landscape.ui.ActionModeState
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeActionItem
import app.landscape.ui.LandscapeViewItem
import i18n.Localizer
import landscape3.LandscapeDeleteTask
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import ui.DialogState

/**
 * The selection mode of a landscape list: a long press starts it with one item checked, taps
 * check and uncheck items, and an action of the mode's menu runs on the checked items. The mode
 * ends when no item is left checked or its bar is closed.
 */
class ActionModeController {
    val state = ObservableValue(ActionModeState(false))

    /**
     * Dispatched with a [LandscapeActionItem] for each item whose mark changed or that was removed.
     */
    val onItemUpdate = MotionSignal<Any?>()
    val onLoadingChange = MotionSignal<Any?>()
    val onCommand = MotionSignal<Any?>()

    /**
     * Dispatched with the [DialogState] of a question to ask, or null once it is answered.
     */
    val dialogState = MotionSignal<Any?>()

    /**
     * Dispatched with the list of the landscapes deleted.
     */
    val onItemsChange = MotionSignal<Any?>()

    private var categories: Map<String, CategoryViewItem> = emptyMap()
    private var selectableFilter: ((Any?) -> Boolean)? = null
    private val checkedItems = LinkedHashMap<Int, LandscapeViewItem>()
    private var deletePending = false

    fun setCategories(categories: Map<String, CategoryViewItem>) {
        this.categories = categories
    }

    fun setSelectableFilter(filter: (Any?) -> Boolean) {
        selectableFilter = filter
    }

    fun startSelection(index: Int, item: LandscapeViewItem) {
        checkedItems.clear()
        checkItem(index, item)
        updateState()
    }

    fun onItemClick(index: Int, item: LandscapeViewItem) {
        if (checkedItems.containsKey(index)) {
            checkedItems.remove(index)
            onItemUpdate.dispatch(LandscapeActionItem.changed(index, item))
        } else {
            if (selectableFilter?.invoke(item) == false) return
            checkItem(index, item)
        }
        if (checkedItems.isEmpty()) {
            cancel()
            return
        }
        updateState()
    }

    /**
     * The action at [position] of the mode's menu was chosen.
     */
    fun onPageChanged(position: Int) {
        val action = state.value.actions.actions.getOrNull(position) ?: return
        if (!action.isEnabled) return
        if (action.id == ACTION_DELETE) {
            askDelete()
        }
    }

    fun cancel() {
        for ((index, item) in checkedItems) {
            onItemUpdate.dispatch(LandscapeActionItem.changed(index, item))
        }
        checkedItems.clear()
        state.value = ActionModeState(false)
    }

    fun onPause() {
        cancel()
    }

    /**
     * The list's Yes to the question asked (ObviTiaItemsFragment.onConfirmClick) resumes the mode:
     * a delete asked for runs then.
     */
    fun onResume() {
        if (deletePending) {
            deletePending = false
            deleteChecked()
        }
    }

    fun dispose() {
        state.removeAll()
        onItemUpdate.removeAll()
        onLoadingChange.removeAll()
        onCommand.removeAll()
        dialogState.removeAll()
        onItemsChange.removeAll()
    }

    private fun checkItem(index: Int, item: LandscapeViewItem) {
        checkedItems[index] = item
        onItemUpdate.dispatch(LandscapeActionItem.createChecked(index, item))
    }

    private fun updateState() {
        val newState = ActionModeState(true)
        newState.addAction(ACTION_DELETE, checkedItems.isNotEmpty())
        state.value = newState
    }

    private fun askDelete() {
        val dialog = DialogState(true)
        dialog.message = Localizer.get("Delete?")
        deletePending = true
        dialogState.dispatch(dialog)
    }

    /**
     * The landscapes are removed one after another, the user's own and recent ones by their
     * repositories (as the card's Delete does), the downloaded ones from the cache; the list hears
     * of them when all are gone.
     */
    private fun deleteChecked() {
        val items = checkedItems.entries.sortedByDescending { it.key }.map { it.key to it.value }
        if (items.isEmpty()) return
        onLoadingChange.dispatch(true)
        deleteNext(items, 0)
    }

    private fun deleteNext(items: List<Pair<Int, LandscapeViewItem>>, i: Int) {
        if (i == items.size) {
            onDeleted(items)
            return
        }
        val item = items[i].second
        when (item.category) {
            "author" -> MelvaDexRepository.deleteLandscape(item) { deleteNext(items, i + 1) }
            "recent" -> ImportedLandscapeRepository.deleteLandscape(item) { deleteNext(items, i + 1) }
            else -> {
                val task = LandscapeDeleteTask(item.landscapeId)
                task.onFinishSignal.once { deleteNext(items, i + 1) }
                task.start()
            }
        }
    }

    private fun onDeleted(items: List<Pair<Int, LandscapeViewItem>>) {
        for ((index, item) in items) {
            categories[item.category]?.items?.remove(item)
            onItemUpdate.dispatch(LandscapeActionItem.removed(index, item))
        }
        checkedItems.clear()
        state.value = ActionModeState(false)
        onLoadingChange.dispatch(false)
        onItemsChange.dispatch(items.map { it.second })
    }

    companion object {
        private const val ACTION_DELETE = 4096
    }
}
