package app.source

import app.daltedex.DalteDexImageLoader
import app.landscape.repo.ImportedLandscapeRepository
import app.landscape.repo.MelvaDexRepository
import app.landscape.repo.ShowcaseItemRepository
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import app.state.StateResult
import i18n.Localizer
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.task.FunctionTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier

/**
 * The landscape categories of the organizer's lists: the built-in landscapes, the user's own and
 * recent ones, the day's random one, then the server's showcase.
 */
class CategorySource {
    private val showcase = ShowcaseItemRepository()

    /**
     * Dispatched when a load of the categories ends.
     */
    val onChange = MotionSignal<Any?>()

    private val stateListener: (StateResult<List<CategoryViewItem>>) -> Unit = {
        if (it.isSuccess()) showcaseTimestamp = YoModel.showcaseRepo.showcaseModel.timestamp
        if (!it.isLoading()) onChange.dispatch(null)
    }

    /**
     * When the showcase listed was downloaded; a later download is listed at the next [reload].
     */
    private var showcaseTimestamp = 0L

    /**
     * The user's "author" and "recent" categories, filled once their files are listed.
     */
    private val localCategories = ArrayList<CategoryViewItem>()

    private val localChangeListener: (Any?) -> Unit = { if (localCategories.isNotEmpty()) updateLocalCategories() }

    /**
     * Another storage folder lists other landscapes of the user's.
     */
    private val storageChangeListener: (Any?) -> Unit = { if (localCategories.isNotEmpty()) loadLocalCategories() }

    init {
        showcase.stateSignal.add(stateListener)
        MelvaDexRepository.changeEvent.add(localChangeListener)
        ImportedLandscapeRepository.changeEvent.add(localChangeListener)
        LandscapeStorageNotifier.onMajorChange.add(storageChangeListener)
    }

    /**
     * The landscape the lists mark, as the organizer was opened with it (a place's own in its
     * Properties' picker); the selected location's when null.
     */
    var selectedLandscapeId: String? = null

    val isLoading: Boolean
        get() = showcase.stateSignal.value.isLoading() || localCategories.any { it.isStub }

    /**
     * The categories known now; the first call starts their load.
     */
    fun getCategories(): List<CategoryViewItem> {
        val list = ArrayList<CategoryViewItem>()
        list.add(createNativeCategory())
        if (localCategories.isEmpty()) {
            MelvaDexRepository.composeItemList(localCategories)
            ImportedLandscapeRepository.composeItemList(localCategories)
            loadLocalCategories()
        }
        list.addAll(localCategories.filter { !it.isStub })
        list.add(createRandomCategory())
        return markSelected(showcase.composeItemList(list))
    }

    /**
     * Marks [selectedLandscapeId], else the landscape of the selected location; the random
     * category's when it follows "#random".
     */
    private fun markSelected(categories: List<CategoryViewItem>): List<CategoryViewItem> {
        val selectedId = selectedLandscapeId ?: YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedId)
        for (category in categories) for (item in category.items) {
            item.isSelected = if (category.id == "random") selectedId == "#random" else item.landscapeId == selectedId
        }
        return categories
    }

    private fun createNativeCategory(): CategoryViewItem {
        val category = CategoryViewItem("native", Localizer.localize("Landscapes"))
        for (id in NativeLandscapeIds.IDS) {
            val info = LandscapeInfoCollection.getOrNull(id) ?: continue
            val item = LandscapeViewItem("native", id)
            item.info = info
            item.shortId = NativeLandscapeIds.findShortId(id)
            item.title = if (info.hasManifest) info.manifest.name else null
            item.thumbnailUrl = DalteDexImageLoader.getCoverUri(item)
            category.items.add(item)
        }
        return category
    }

    /**
     * The day's random landscape: its item is the random landscape of now, and choosing it selects
     * "#random", which follows the random landscapes to come.
     */
    private fun createRandomCategory(): CategoryViewItem {
        val category = CategoryViewItem("random", Localizer.localize("Random landscape"))
        val id = YoModel.landscapeManager.randomController.getCurrentId()
        val item = LandscapeViewItem("random", id)
        item.info = LandscapeInfoCollection.getOrNull(id)
        if (LandscapeInfo.isRemote(id)) {
            item.shortId = LandscapeServer.parseShortId(id)
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(id)
        } else {
            item.shortId = NativeLandscapeIds.findShortId(id)
            item.thumbnailUrl = DalteDexImageLoader.getCoverUri(item)
        }
        category.items.add(item)
        return category
    }

    /**
     * Lists the user's landscapes on a worker thread, then loads each one's manifest and thumbnail.
     */
    private fun loadLocalCategories() {
        val task = object : FunctionTask() {
            override fun doRun() {
                MelvaDexRepository.loadAuthorLandscapes()
                ImportedLandscapeRepository.loadRecent()
            }
        }
        task.onFinishSignal.addOnce {
            updateLocalCategories()
            for (item in localCategories[0].items) if (item.needsLoading) MelvaDexRepository.deleteItem(item)
            for (item in localCategories[1].items) if (item.needsLoading) ImportedLandscapeRepository.removeItem(item)
        }
        task.start()
    }

    private fun updateLocalCategories() {
        MelvaDexRepository.updateCategory(localCategories[0])
        ImportedLandscapeRepository.updateCategory(localCategories[1])
        onChange.dispatch(null)
    }

    /**
     * Loads the showcase again when its last load failed (no network answer) or a newer one was
     * downloaded since; its items listed take their locks anew (a trial may have ended meanwhile).
     */
    fun reload() {
        if (showcase.stateSignal.value.error || showcaseTimestamp != YoModel.showcaseRepo.showcaseModel.timestamp) showcase.loadMore()
        showcase.stateSignal.value.data?.forEach { it.items.forEach(showcase::updateItem) }
    }

    fun dispose() {
        showcase.stateSignal.remove(stateListener)
        showcase.dispose()
        MelvaDexRepository.changeEvent.remove(localChangeListener)
        ImportedLandscapeRepository.changeEvent.remove(localChangeListener)
        LandscapeStorageNotifier.onMajorChange.remove(storageChangeListener)
        onChange.removeAll()
    }
}
