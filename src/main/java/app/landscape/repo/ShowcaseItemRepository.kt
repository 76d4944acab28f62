/*
 * Builds the showcase category list, each category holding landscape items, from the shared
 * showcase model and publishes it through stateSignal as idle, loading, success or error. loadMore
 * drives loading: it waits for a running showcase load, or publishes the already loaded model and
 * then requests a fresh load, or reads the database first and branches on the outcome. Categories
 * are built and sorted in a task's doRun on a worker thread, then filtered and flagged in doFinish
 * on the main thread. A license listener added at construction reruns loadMore when the unlimited
 * status flips, so dispose detaches it.
 */
package app.landscape.repo

import i18n.Localizer
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import core.Log
import core.Platform
import app.services.CrashlyticsFacade
import app.state.StateResult
import startup.AppInit
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.DebugOptions

class ShowcaseItemRepository : ItemComposer {
    /**
     * Unlimited status at the last check; onLicenseChange compares against it, and createCategory
     * reads it to clear premium flags.
     */
    private var unlimited = YoModel.licenseManager.isUnlimited
    val stateSignal = ObservableValue<StateResult<List<CategoryViewItem>>>(StateResult.idle())
    /**
     * Kept in a field so the same function instance can be removed from onChange in dispose.
     */
    private val licenseListener: (Any?) -> Unit = { handleLicenseChange() }
    private var items: List<CategoryViewItem> = ArrayList()
    init {
        YoModel.licenseManager.onChange.add(licenseListener)
    }

    fun updateItem(item: LandscapeViewItem) {
        updateItemFlags(item)
    }

    /**
     * Both lookups throw IllegalStateException when info is missing; items kept by
     * refreshCategoryLandscapes pass both checks. For a free license, a premium landscape in trial
     * mode ends as isFavorite true and isPremium false, and without trial mode as isFavorite false
     * and isPremium true.
     */
    private fun updateItemFlags(item: LandscapeViewItem) {
        val landscapeInfo = checkNotNull( LandscapeInfoCollection.getOrNull(item.landscapeId))
        val serverInfo = checkNotNull(landscapeInfo.serverInfo)
        // Reset first so a non-free license returns with the flag cleared rather than a stale
        // value.
        item.isPremium = false
        val disableLock = DebugOptions.isLandscapesLockingDisabled
        if (!YoModel.licenseManager.isFree()) return
        val premiumFlag = serverInfo.isPremium && !disableLock
        item.isPremium = premiumFlag
        // isFavorite is only assigned here, so for non-premium items it keeps whatever value it
        // had before.
        if (item.isPremium) {
            item.isFavorite = landscapeInfo.isTrialMode
            item.isPremium = !item.isFavorite
        }
    }

    fun dispose() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        // Drops every state observer so no listener runs after disposal.
        stateSignal.removeAll()
    }

    /**
     * Reload the showcase and notify listeners when done.
     */
    fun loadMore() {
        Log.info(LOM_TAG, "loadMore:")
        AppInit.assertMainThread()
        // While a load is in flight, further calls, including those from composeItemList and
        // license changes, return without doing anything.
        if (stateSignal.value.isLoading()) {
            Log.info(LOM_TAG, "loadMore: Already loading")
            return
        }
        stateSignal.value = (StateResult.loading())
        val showcaseRepo = checkNotNull(YoModel.showcaseRepo)
        // A running load is simply awaited; a loaded model is published at once and then
        // refreshed; otherwise the database is read and loadShowcaseOrCache decides.
        if (showcaseRepo.isShowcaseLoading()) {
            Log.info(LOM_TAG, "loadMore: waiting for update task to finish")
            showcaseRepo.onShowcaseLoadFinished.addOnce { onReloadTaskFinished(it) }
        } else if (showcaseRepo.showcaseModel.isLoaded) {
            Log.info(LOM_TAG, "loadMore: preparing result from cache")
            val task = createPrepareResultsTask()
            // After the cached results are published the fresh load is only requested; this branch
            // adds no listener for its completion.
            task.onFinishSignal.addOnce {
                requestShowcaseLoad(showcaseRepo, it)
            }
            task.start()
        } else {
            Log.info(LOM_TAG, "loadMore: loading showcase from DB")
            showcaseRepo.onReadShowcaseFinished.addOnce {
                loadShowcaseOrCache(showcaseRepo, it)
            }
            showcaseRepo.readShowcaseDatabase()
        }
    }

    private fun handleUpdateFinished() {
        // An update counts as successful only if it left the shared model loaded; otherwise an
        // error with no cause is published and the previous items remain.
        val ok = YoModel.showcaseRepo.showcaseModel.isLoaded
        Log.info(LOM_TAG, "handleUpdateTaskFinished: ok=$ok")
        if (ok) {
            items = emptyList()
        }
        if (!ok) {
            stateSignal.value = StateResult.error(null)
        } else {
            createPrepareResultsTask().start()
        }
    }

    private fun onReloadTaskFinished(task: Task) {
        handleUpdateFinished()
    }

    private fun requestShowcaseLoad(showcaseRepo: LandscapeShowcaseRepository, event: TaskEvent) {
        showcaseRepo.requestLoadShowcaseTask()
    }

    override fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        Log.info(LOM_TAG, "composeItemList")

        // Success appends the published categories to the caller's list; idle starts the first
        // load, and idle, loading and error all return the list unchanged.
        if (stateSignal.value.isSuccess()) {
            val result = stateSignal.value.data
            if (result != null) {
                for (item in result) {
                    list.add(item)
                }
            }
        } else if (stateSignal.value.isIdle()) {
            loadMore()
        }
        return list
    }

    /**
     * Called when reading the showcase from the database has finished.
     * When the showcase is loaded, prepares results from it and then requests a fresh showcase load.
     * Else requests the showcase load and waits for it to finish.
     */
    private fun loadShowcaseOrCache(showcaseRepo: LandscapeShowcaseRepository, task: Task) {
        if (showcaseRepo.showcaseModel.isLoaded) {
            Log.info(LOM_TAG, "loadMore: preparing result from cache")
            val prepareTask = createPrepareResultsTask()
            prepareTask.onFinishSignal.addOnce { requestLoadThenWait(showcaseRepo, it) }
            prepareTask.start()
        } else {
            Log.info(LOM_TAG, "loadMore: waiting for update task to finish")
            // Load update when db showcase is empty
            showcaseRepo.requestLoadShowcaseTask()
            showcaseRepo.onShowcaseLoadFinished.addOnce { onUpdateTaskFinished(it) }
        }
    }


    private fun onLoadMoreTaskFinished(task: Task) {
        handleUpdateFinished()
    }

    private fun onUpdateTaskFinished(task: Task) {
        handleUpdateFinished()
    }

    private fun requestLoadThenWait(showcaseRepo: LandscapeShowcaseRepository, event: TaskEvent) {
        showcaseRepo.requestLoadShowcaseTask()
        showcaseRepo.onShowcaseLoadFinished.addOnce { onLoadMoreTaskFinished(it) }
    }

    private fun handleLicenseChange() {
        onLicenseChange()
    }

    private fun onLicenseChange() {
        Log.info(LOM_TAG, "onLicenseChange")
        val unlimitedNow = YoModel.licenseManager.isUnlimited
        // Repeated onChange events with the same status cause no reload.
        if (unlimitedNow != unlimited) {
            unlimited = unlimitedNow
            loadMore()
        }
    }

    private fun createPrepareResultsTask(): Task {
        // The model reference is taken when the task is created; the task's own items list carries
        // the result from doRun to doFinish.
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        return object : FunctionTask() {
            val items: MutableList<CategoryViewItem> = ArrayList()
            override fun doRun() {
                items.clear()
                items.addAll(prepareResults(showcaseModel))
            }

            override fun doFinish(e: TaskEvent) {
                // refreshCategoryLandscapes asserts the main thread, so this step must run there;
                // publishing success here also releases loadMore's loading guard.
                val result = refreshCategoryLandscapes(items)
                Log.info(LOM_TAG, "createPrepareResultsTask: finished. Item count ${result.size}")
                this@ShowcaseItemRepository.items = result
                stateSignal.value = StateResult.success(result)
            }
        }
    }

    private fun getCacheTimeout(): Long {
        // Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000; anything older
        // is never flagged new.
        return 14 * 24 * 60 * 60 * 1000L;
    }

    private fun prepareResults(
        model: ShowcaseModel
    ): MutableList<CategoryViewItem> {
        AppInit.assertWorkerThread()
        Log.info(LOM_TAG, "prepareResults")

        val t0 = Platform.currentTimeMillis()
        val items = ArrayList<CategoryViewItem>(model.groups.size)
        for (i in model.groups.indices) {
            val group = model.groups[i]
            val category = createCategory(group)
            items.add(category)
        }

        // Snapshot of group order, used as the tie-break in compareItems because the sort reorders
        // items in place.
        val originalOrder = items.toList()

        // Sort items: new categories first, the rest keep their original order
        items.sortWith(Comparator { o1, o2 ->
            compareItems(originalOrder, o1, o2)
        })

        Log.debug(LOM_TAG, "prepareResults: finished in ${Platform.currentTimeMillis() - t0} ms")

        return items
    }

    private fun compareItems(
        originalOrder: List<CategoryViewItem>,
        item1: CategoryViewItem,
        item2: CategoryViewItem
    ): Int {
        // New categories come first, and equal isNew falls back to original position. Example:
        // originalOrder A, B(new), C sorts to B, A, C, since A against C gives 0 - 2 = -2.
        if (item1.isNew && !item2.isNew) return -1
        if (!item1.isNew && item2.isNew) return 1
        return originalOrder.indexOf(item1) - originalOrder.indexOf(item2)
    }

    /**
     * Update landscape items. Remove items that have no landscape info or no server info.
     */
    private fun refreshCategoryLandscapes(items: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        AppInit.assertMainThread()
        val t0 = Platform.currentTimeMillis()
        // Each kind of missing info is reported at most once per call, not once per item.
        var serverInfoCrashReported = false
        var landscapeInfoCrashReported = false
        for (categoryItem in items) {
            val items = categoryItem.items
            val filteredItems = ArrayList<LandscapeViewItem>()
            for (item in items) {
                val landscapeInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
                val isItemValid: Boolean
                if (landscapeInfo == null) {
                    if (!landscapeInfoCrashReported) {
                        landscapeInfoCrashReported = true
                        CrashlyticsFacade.reporter.report(RuntimeException("LandscapeInfo missing for ${item.landscapeId}"))
                    }
                    isItemValid = false
                } else {
                    if (landscapeInfo.serverInfo == null) {
                        if (!serverInfoCrashReported) {
                            serverInfoCrashReported = true
                            CrashlyticsFacade.reporter.report(RuntimeException("ServerInfo missing for ${item.landscapeId}"))
                        }
                        isItemValid = false
                    }
                    else {
                        isItemValid = true
                        // A landscape is new only in a category that is not itself new, with its
                        // info timestamp inside the 14-day window and its info flagged new.
                        item.isNew = !categoryItem.isNew && Platform.currentTimeMillis() - landscapeInfo.timestamp < getCacheTimeout() && landscapeInfo.isNew
                        updateItemFlags(item)
                    }
                }
                if (isItemValid) {
                    filteredItems.add(item)
                }
            }
            // Invalid items are dropped; a category left empty still stays in the returned list.
            categoryItem.items = filteredItems.toMutableList()
        }

        val t1 = Platform.currentTimeMillis()
        Log.debug(LOM_TAG, "updateCategoryLandscapes: finished in ${t1 - t0} ms")

        return items
    }

    fun markGroupNotified(item: CategoryViewItem) {
        AppInit.assertMainThread()
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        try {
            // A non-numeric id throws NumberFormatException, caught below, so nothing is written.
            val id = item.id.toInt()
            val groupModel = showcaseModel.groups.find { it.groupId == id.toLong() }
            if (groupModel == null) {
                return
            }
            // Copies the view's new state into the stored group, marks it notified and persists it
            // asynchronously; an id not in the current model returns without writing.
            groupModel.localModel.isNew = item.isNew
            groupModel.localModel.isNotified = true
            YoModel.showcaseRepo.writeGroupAsync(groupModel)
        }
        catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    private fun createCategory(model: GroupModel): CategoryViewItem {
        val groupId = model.groupId
        val category = groupId.toString()
        val serverModel = model.serverModel
        val localModel = model.localModel
        val categoryItem = CategoryViewItem(id = category, title = Localizer.localize(serverModel.name))
        categoryItem.isServerCategory = true
        categoryItem.isPremium = serverModel.isPremium
        // Example: a group stored 3 days ago with local isNew gets isNew true and age 259,200,000
        // ms; one 15 days old is not new and keeps its default age.
        val age = Platform.currentTimeMillis() - localModel.timestamp
        categoryItem.isNew = age < getCacheTimeout() && localModel.isNew
        if (categoryItem.isNew) {
            categoryItem.age = age
        }
        val items = ArrayList<LandscapeViewItem>()
        val disableLock = DebugOptions.isLandscapesLockingDisabled
        for (i in serverModel.landscapes.indices) {
            val landscapeModel = serverModel.landscapes[i]
            val item = createItem(category, landscapeModel)
            // Unlimited licenses and the debug option clear the premium flag at creation;
            // updateItemFlags later recomputes it.
            if (disableLock || unlimited) {
                item.isPremium = false
            }
            items.add(item)
        }
        categoryItem.items = items
        // Only the category with id 13 shows a link, and not when the device flag on YoModel is
        // set.
        categoryItem.showLink = category == "13" && !YoModel.isSberDevice
        return categoryItem
    }

    companion object {
        private const val LOM_TAG = "LandscapeOrganizer::ShowcaseViewItemRepository"

        fun createItem(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeViewItem {
            val landscapeId = landscapeModel.id.toString()
            // landscapeId holds the resolved photo id used for LandscapeInfoCollection lookups,
            // while shortId keeps the raw numeric id the thumbnail URL is resolved from.
            val id = LandscapeServer.resolvePhotoLandscapeId(landscapeId)
            val item: LandscapeViewItem = LandscapeViewItem(category = category, landscapeId = id)
            item.shortId = landscapeId
            item.title = landscapeModel.name
            item.showTitle = false
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId)
            // Download counts are copied only for category 13.
            if ("13".equals(category, ignoreCase = true)) {
                item.downloads = landscapeModel.downloads
            }
            item.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            item.isOwned = landscapeModel.isWithWater
            return item
        }
    }
}
