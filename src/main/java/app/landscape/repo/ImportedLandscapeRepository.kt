/*
 * Keeps an in-memory list of recently used landscape view items, backed by a repository that the
 * factory creates lazily under the "recent" key. loadRecent fills the list from that source and
 * marks each item, and updateCategory copies the list into a category that composeItemList first
 * added as an empty stub. deleteLandscape runs the deletion in a task, while removeItem reloads a
 * single entry through the source. Both report their outcome to changeEvent listeners as an action
 * item that carries the position in the list. organizerParams must be assigned before prepareItem
 * runs, or reading the lateinit property throws.
 */
package app.landscape.repo

import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeActionItem
import app.landscape.ui.LandscapeViewItem
import app.landscape3.LandscapeRepository
import app.landscape3.LandscapeRepositoryFactory
import app.services.CrashlyticsFacade
import core.Log
import core.Platform
import i18n.Localizer
import organizer.LandscapeParams
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.TaskEvent
import startup.AppInit

object ImportedLandscapeRepository : ItemComposer {
    /**
     * Listeners receive a removed action from deleteLandscape or an updated action from
     * onLandscapeUpdated, and the index in each refers to a position in recentItems.
     */
    val changeEvent = MotionSignal<Any?>()
    lateinit var organizerParams: LandscapeParams;
    /**
     * The source is built on first access through getSource and then reused for the life of the
     * object.
     */
    private val sourceLazy: Lazy<LandscapeRepository> = lazy {
        createSource()
    }
    private val getSource: LandscapeRepository by sourceLazy;

    private fun createSource() = LandscapeRepositoryFactory.create("recent")

    fun getItems(): List<LandscapeViewItem> {
        return recentItems;
    }

    /**
     * Adds an empty stub category; updateCategory later clears the stub flag and fills in the
     * loaded items.
     */
    override fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("recent", Localizer.localize("Recent"))
        category.items.clear()
        category.isStub = true
        list.add(category)
        return list
    }

    fun canDelete(item: LandscapeViewItem): Boolean {
        return getSource.containsLandscape(item.landscapeId)
    }

    fun deleteLandscape(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        AppInit.ensureInitialized()

        // Taken before the task starts, so the removed action reports the position the item held
        // when deletion began.
        val index = recentItems.indexOf(landscapeItem)
        val task = ImportedDeleteTask(landscapeItem = landscapeItem)
        // Runs when the task finishes; the list and listeners change only on success, while the
        // callback always receives the result.
        task.onFinishSignal.add { event: TaskEvent ->
            val deleted = task.getResult()
            Log.info("ImportedLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
            if (deleted) {
                recentItems.remove(landscapeItem)
                changeEvent.dispatch(LandscapeActionItem.removed(index, landscapeItem))
            }
            callback(deleted)
        }
        task.start()
    }

    /**
     * Replaced as a whole by loadRecent, shortened by a successful delete, and single entries are
     * replaced by onLandscapeUpdated.
     */
    private val recentItems = ArrayList<LandscapeViewItem>()


    fun updateCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.isStub = false;
        // A copy, so later changes to recentItems do not show up in the category's list.
        categoryViewItem.items = ArrayList(recentItems);
    }

    fun isInRecent(landscapeId: String): Boolean {
        return getSource.containsLandscape(landscapeId)
    }

    fun loadRecent(): List<LandscapeViewItem> {
        val t = Platform.getCurrentTimeMillis();

        val localItems = ArrayList<LandscapeViewItem>()
        localItems.addAll(getSource.loadViewItems())
        for (item in localItems) {
            prepareItem(item)
        }
        // Cleared only after every item is prepared, so the shared list is swapped in one step.
        recentItems.clear()
        recentItems.addAll(localItems)

        CrashlyticsFacade.setInt("recentLandscapesCount",  localItems.size);

        Log.info("ImportedLandscapeRepository",
            "loadInfoAndViewItems: finished with ${localItems.size} items in ${Platform.getCurrentTimeMillis() - t} ms");
        return localItems
    }
    private fun prepareItem(item: LandscapeViewItem) {
        item.supportsActionMode = true
        item.showComments = false
        // Selection follows organizerParams; an item whose id matches selectedLandscapeId is
        // marked, and every other item is unmarked.
        item.isSelected = item.landscapeId == organizerParams.selectedLandscapeId
    }

    fun removeItem(item: LandscapeViewItem) {
        // Matches by id rather than by identity, so another instance of the same landscape is
        // found; an unknown id returns without any call to the source.
        val index = recentItems.indexOfFirst { it.landscapeId == item.landscapeId }
        if (index < 0) return
        // The index found now is the one the callback replaces, even though the callback may run
        // later.
        getSource.loadViewItemInfo(item) { onLandscapeUpdated(index, it) }
    }

    private fun onLandscapeUpdated(index: Int, updatedItem: LandscapeViewItem) {
        recentItems[index] = updatedItem
        // Re-applied because the source returns a fresh item without the flags that prepareItem
        // sets.
        prepareItem(updatedItem)
        changeEvent.dispatch(LandscapeActionItem.updated(index, updatedItem));
    }

    /**
     * getResult stays false until doRun has stored what the source reported.
     */
    private class ImportedDeleteTask(private val landscapeItem: LandscapeViewItem) : FunctionTask() {
        private var deleted = false

        override fun doRun() {
            setDeleted(ImportedLandscapeRepository.getSource.deleteLandscape(landscapeItem))
        }

        override fun getResult(): Boolean {
            return deleted
        }

        fun setDeleted(value: Boolean) {
            deleted = value
        }
    }
}
