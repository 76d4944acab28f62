/*
 * Manages the "author" category of landscapes through a repository created by the factory under
 * the "author" key and cached in landscapeSource. A major storage change clears that cache, so the
 * next getSource builds a new repository. composeItemList chooses one of three category shapes,
 * depending on whether the source is available and whether the selected landscape has a manifest.
 * loadAuthorLandscapes fills both the ordered list and the id index, and updateCategory copies the
 * list into a category with flags taken from params. Deletions and single-item reloads update both
 * structures and tell changeEvent listeners the affected position.
 */
package app.landscape.repo

import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeActionItem
import app.landscape.ui.LandscapeViewItem
import app.landscape.ui.LandscapeViewItemFactory
import app.landscape3.FileLandscapeRepository
import app.landscape3.LandscapeRepository
import app.landscape3.LandscapeRepositoryFactory
import app.services.CrashlyticsFacade
import core.DebugFlags
import core.Log
import core.Platform
import landscape.storage.StorageHelper
import i18n.Localizer
import organizer.LandscapeParams
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.TaskEvent
import startup.AppInit
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier

object MelvaDexRepository : ItemComposer {
    /**
     * Carries a removed action from deleteLandscape or an updated action from onLandscapeUpdated,
     * indexed by position in landscapeItems.
     */
    val changeEvent = MotionSignal<Any?>()
    /**
     * selectedLandscapeId drives both the selection marks and the choice of category, and
     * restricted hides the add, link and restore controls.
     */
    var params = LandscapeParams()
    /**
     * Filled by prepareItem and pruned on delete; a reload overwrites the entry for an id that is
     * already present.
     */
    private val landscapeById = HashMap<String, LandscapeViewItem>()
    private val landscapeItems = ArrayList<LandscapeViewItem>()
    /**
     * Null means getSource must create a new repository on its next call.
     */
    private var landscapeSource: LandscapeRepository? = null

    init {
        // Registered once, when the object is first initialized.
        LandscapeStorageNotifier.onMajorChange.add(::onMajorChange)
    }

    private fun onMajorChange(e: Any?) {
        Log.info("MelvaDexRepository", "loadInfoAndViewItems: onMajorChange")
        landscapeSource = null
    }

    private fun getSource(): LandscapeRepository {
        var result = landscapeSource
        if (result == null) {
            // Created on demand after startup or after onMajorChange has cleared the cache.
            result = LandscapeRepositoryFactory.create("author")
            landscapeSource = result
        }
        return result
    }

    /**
     * True only when the id is non-null, the source contains it, and the info collection holds an
     * entry that has a manifest; missing info counts as false.
     */
    private fun hasManifest(id: String?): Boolean {
        if (id == null) {
            return false
        }
        if (!isInStorage(id)) {
            return false
        }
        val landscapeInfo = LandscapeInfoCollection.getOrNull(id)
        return landscapeInfo?.hasManifest ?: false
    }

    override fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {

        val source = getSource()
        val hasPermission = source.isAvailable()
        Log.info("MelvaDexRepository", "composeItemList: hasStoragePermissions=${hasPermission}")
        // With no permission, the category offers add and restore. With permission and a selected
        // landscape that has a manifest, it shows that landscape plus stubs. With permission
        // otherwise, it is a stub that updateCategory fills in later.
        val myCategory = when {
            hasPermission -> if (hasManifest(params.selectedLandscapeId)) buildAuthorCategory() else buildPermissionCategory()
            else -> buildNoPermissionCategory()
        }
        list.add(myCategory)
        return list;
    }

    private fun buildAuthorCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Localizer.localize("My landscapes"))
        category.isVisible = true
        category.showAdd = false
        category.showRestore = false
        category.showMore = false

        category.items = ArrayList<LandscapeViewItem>()
        val selectedLandscapeId = params.selectedLandscapeId
        // Both checks hold on the path from composeItemList, because hasManifest has already
        // confirmed the id is non-null and its info exists; if either is missing, checkNotNull
        // throws IllegalStateException.
        checkNotNull(selectedLandscapeId)
        val info = LandscapeInfoCollection.getOrNull(selectedLandscapeId)
        checkNotNull(info)
        val viewItem = FileLandscapeRepository.createItemWithLocation("author", info)
        category.items.add(viewItem)
        // With two stubs the category holds three items: the selected landscape, then stubs with
        // ids "0" and "1".
        val stubCount = 2
        for (i in 0 until stubCount) {
            category.items.add(LandscapeViewItemFactory.createStub("author", "$i"))
        }

        return category;
    }

    private fun buildNoPermissionCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Localizer.localize("My landscapes"))
        category.isVisible = true;
        category.showAdd = true;
        category.showRestore = true;
        category.showMore = false;
        category.showLink = false;
        return category
    }
    private fun buildPermissionCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Localizer.localize("My landscapes"))
        category.isStub = true
        return category;
    }

    fun canDeleteItem(item: LandscapeViewItem): Boolean {
        val source = getSource()
        return source.containsLandscape(item.landscapeId)
    }

    fun deleteLandscape(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        AppInit.ensureInitialized()

        val index = landscapeItems.indexOf(landscapeItem)
        val task = AuthorDeleteTask(landscapeItem = landscapeItem)
        // addOnce detaches the handler after the first finish event, so a later finish does not
        // run it again.
        task.onFinishSignal.addOnce { event: TaskEvent ->
            val deleted = task.getResult()
            Log.info("MelvaDexRepository", "deleteLandscape: $landscapeItem deleted $deleted")
            if (deleted) {
                // Removed from both the index and the list, so findLandscape no longer returns the
                // deleted item.
                landscapeById.remove(landscapeItem.landscapeId)
                landscapeItems.remove(landscapeItem)
                changeEvent.dispatch(LandscapeActionItem.removed(index, landscapeItem))
            }
            callback(deleted);
        }
        task.start()
    }

    /**
     * The final flags are as follows. If restricted, add, link and restore are all off. Otherwise
     * add is on, link is on only when the list is non-empty, and restore is on unless SAF is
     * unavailable while the source is available. Example: unrestricted, empty list, no SAF, source
     * available gives add on, link off and restore off.
     */
    fun updateCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.isVisible = true;
        categoryViewItem.isStub = false;
        categoryViewItem.showMore = true;
        categoryViewItem.items = ArrayList(landscapeItems);
        categoryViewItem.showLink = !landscapeItems.isEmpty();
        categoryViewItem.showRestore = true;
        categoryViewItem.showAdd = true;

        if (params.restricted) {
            categoryViewItem.showAdd = false;
            categoryViewItem.showLink = false;
            categoryViewItem.showRestore = false;
        }

        if (!StorageHelper.isSafAvailable() && getSource().isAvailable()) {
            categoryViewItem.showRestore = false;
        }

        if (params.selectedLandscapeId != null) {
            // Only sets the flag on the matching item; it does not clear isSelected on the others.
            landscapeItems.find { item -> item.landscapeId == params.selectedLandscapeId }?.let { selectedItem ->
                selectedItem.isSelected = true
            }
        }


        categoryViewItem.showAdd = true;

        if (params.restricted) {
            categoryViewItem.showAdd = false;
            categoryViewItem.showLink = false;
            categoryViewItem.showRestore = false;
        }

    }

    /**
     * Finds only items that passed through prepareItem during a load or an update.
     */
    fun findLandscape(landscapeId: String): LandscapeViewItem? {
        AppInit.ensureInitialized()
        return landscapeById.get(landscapeId)
    }

    fun isInStorage(landscapeId : String): Boolean {
        val source = getSource()
        return source.containsLandscape(landscapeId)
    }

    fun loadAuthorLandscapes(): List<LandscapeViewItem> {
        // Loading is ensured before the source is read, unlike the other entry points, which only
        // ensure initialization.
        AppInit.ensureLoaded()
        val t = Platform.getCurrentTimeMillis()

        val localItems = ArrayList<LandscapeViewItem>()
        localItems.addAll(getSource().loadViewItems())
        for (item in localItems) {
            prepareItem(item)
        }
        CrashlyticsFacade.setInt("authorLandscapesCount", localItems.size)

        // The list is replaced only after all items are prepared, while prepareItem has already
        // updated the index.
        landscapeItems.clear()
        landscapeItems.addAll(localItems)

        Log.info("MelvaDexRepository",
            "loadInfoAndViewItems: finished with ${localItems.size} items in ${Platform.getCurrentTimeMillis() - t} ms");
        return localItems
    }

    private fun prepareItem(item: LandscapeViewItem) {
        item.showComments = false
        item.supportsActionMode = !item.isStub
        // A title is shown only when the debug flag is on and the title is non-empty.
        item.showTitle = DebugFlags.showTitleInfo && !item.title.isNullOrEmpty()
        item.isSelected = item.landscapeId == params.selectedLandscapeId

        val id = item.landscapeId
        landscapeById.put(id, item)
    }

    private fun onLandscapeUpdated(index: Int, updatedItem: LandscapeViewItem) {
        landscapeItems[index] = updatedItem
        prepareItem(updatedItem)
        changeEvent.dispatch(LandscapeActionItem.updated(index, updatedItem));
    }

    /**
     * Finds the entry by id, then asks the source to reload its info; the callback replaces the
     * entry at that position and dispatches an updated action.
     */
    fun deleteItem(item: LandscapeViewItem) {
        AppInit.ensureInitialized()
        val index = landscapeItems.indexOfFirst { it.landscapeId == item.landscapeId }
        if (index < 0) return
        val source = getSource()
        source.loadViewItemInfo(item) { onLandscapeUpdated(index, it) }
    }

    /**
     * getResult reports false until doRun stores the source's answer.
     */
    private class AuthorDeleteTask(private val landscapeItem: LandscapeViewItem) : FunctionTask() {
        private var deleted = false

        override fun doRun() {
            setDeleted(MelvaDexRepository.getSource().deleteLandscape(landscapeItem));
        }

        override fun getResult(): Boolean {
            return deleted
        }

        fun setDeleted(value: Boolean) {
            deleted = value
        }
    }
}
