/*
 * Lists landscapes kept in a storage-access-framework category folder and fills in their details
 * on demand. loadViewItems lists the folder's entries as stub items sorted newest first, and keeps
 * each stub paired with its DocumentFile. loadViewItemInfo then runs a FunctionTask per stub that
 * looks up that pairing, reads the landscape manifest and builds a full item for the callback.
 * Parsed LandscapeInfo objects are merged into the shared LandscapeInfoCollection on the main
 * thread. loadViewItems must run before any detail load, because loadItemInfo only finds items
 * recorded by the last listing.
 */
package app.landscape3

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.landscape.ui.LandscapeViewItem
import app.daltedex.LandscapeInfoReader
import core.AppHolder
import core.DebugFlags
import core.Log
import core.Platform
import storage.ZipFileResolver
import rs.lib.mp.task.FunctionTask
import startup.AppInit
import streams.StreamHelper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

class DocumentsLandscapeRepository(private val category: String) : LandscapeRepository() {
    private val logTag = "DocumentsLandscapeRepository::" + category
    /**
     * Set once in init from the category. It holds the storage dir type's string value, which
     * LandscapeStorage.fromString turns back into a type when listing.
     */
    private lateinit var categoryDir: String
    private var autoMaskEnabled = false
    private var showLocalNames = false
    /**
     * Stubs of the last listing paired with their files. Each loadViewItems replaces the whole
     * list, and loadItemInfo searches it by landscapeId.
     */
    private var loadedItems: MutableList<DocumentsItemFile> = mutableListOf()
    /**
     * Tasks in flight keyed by landscapeId, so repeated requests for one item start a single load.
     * An entry is removed when its task finishes.
     */
    private val pendingTasks = mutableMapOf<String, DocumentsLoadTask>()

    private class DocumentsItemFile(
        val item: LandscapeViewItem,
        val file: DocumentFile
    )

    /**
     * Maps "author" to MY and "recent" to IMPORTED. Any other category throws, and since init
     * calls this, constructing the repository with such a category fails.
     */
    private fun resolveStorageDirType(): LandscapeStorage.StorageDirType {
        return when (category) {
            "author" -> LandscapeStorage.StorageDirType.MY
            "recent" -> LandscapeStorage.StorageDirType.IMPORTED
            else -> throw Error("NOT supported $category")
        }
    }

    init {
        Log.d(logTag, "INIT")
        initCategoryDir()
    }

    override fun isAvailable(): Boolean {
        val storage = YoStorage.getLandscapeStorage()
        return storage.isInitialized()
    }

    private fun initCategoryDir() {
        val storageDirType = resolveStorageDirType()
        categoryDir = storageDirType.value
    }

    /**
     * A new id is added to the collection. For a known id only the manifest is swapped into the
     * existing object, so anything holding that object sees the update. Throws if the id is null.
     */
    private fun storeInCollection(landscapeInfo: LandscapeInfo) {
        val id = checkNotNull(landscapeInfo.id)
        val existing = LandscapeInfoCollection.getOrNull(id)
        if (existing == null) {
            LandscapeInfoCollection.put(landscapeInfo)
        } else {
            existing.manifest = landscapeInfo.manifest
        }
    }

    /**
     * Defers the collection update to the main thread instead of touching the collection from the
     * caller's thread.
     */
    private fun storeInfoAsync(info: LandscapeInfo) {
        val mainThread = Platform.mainThread()
        mainThread.post { storeInCollection(info) }
    }

    override fun loadViewItems(): List<LandscapeViewItem> {
        AppInit.ensureInitialized()
        val dt1 = Platform.nowMillis()
        val storage = YoStorage.getLandscapeStorage()
        // An uninitialized storage, or a folder that can't be found or created, yields an empty
        // list rather than an error.
        if (!storage.isInitialized()) return emptyList()
        val root = storage.findOrCreateDir(
            LandscapeStorage.fromString(categoryDir)
        ) ?: return emptyList()
        Log.d(logTag, "searching for landscape files in ${root.getUri()}")

        val files: Array<DocumentFile> = root.listFiles()
        Log.d(logTag, "loadInfoAndViewItems: getting files finished in ${Platform.nowMillis() - dt1} ms")
        // Each entry becomes a stub whose id is the document URI string. isStub and needsLoading
        // mark that the title, info and thumbnail come later through loadViewItemInfo.
        val result = files.map { file ->
            val item = LandscapeViewItem(category, file.getUri().toString())
            item.timestamp = file.lastModified()
            item.isStub = true
            item.needsLoading = true
            DocumentsItemFile(item, file)
        }
        Log.d(logTag, "loadInfoAndViewItems: created items in ${Platform.nowMillis() - dt1} ms")

        val sortedResult = result.sortedWith { o1, o2 -> compareByDate(o1, o2) }
        val viewItemResult = sortedResult.map { docItem -> docItem.item }

        // Kept so that loadItemInfo can map an item back to its DocumentFile.
        loadedItems = sortedResult.toMutableList()
        Log.d(logTag, "loadInfoAndViewItems: finished in ${Platform.nowMillis() - dt1} ms")
        return viewItemResult
    }

    private fun compareByDate(o1: DocumentsItemFile, o2: DocumentsItemFile): Int {
        val t1 = o1.item.timestamp
        val t2 = o2.item.timestamp
        // Sorts by timestamp in descending order so the newest comes first: t1=200 and t2=100 give
        // -1, which places o1 ahead.
        return if (t1 < t2) 1 else if (t1 == t2) 0 else -1
    }

    override fun loadViewItemInfo(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        Log.d(logTag, "loadViewItemInfoAsync: ${item.landscapeId}")
        // A second request for the same id while a load is pending is dropped, and its callback is
        // never called.
        if (pendingTasks.containsKey(item.landscapeId)) return
        val task = DocumentsLoadTask(item)
        pendingTasks[item.landscapeId] = task
        // The pending entry is cleared first, so a later request can start a new load. A null
        // result (item not found or manifest unreadable) skips the callback.
        task.onFinishSignal.add { event ->
            pendingTasks.remove(item.landscapeId)
            val result = task.result()
            if (result != null) {
                callback.invoke(result)
            }
        }
        task.start()
    }

    private fun loadItemInfo(item: LandscapeViewItem): LandscapeViewItem? {
        AppInit.ensureInitialized()
        val itemFile = loadedItems.find { it.item.landscapeId == item.landscapeId }
        // Only items from the latest listing can be loaded.
        if (itemFile == null) return null
        val file = itemFile.file
        val storage = AppHolder.context
        val streamHelper = StreamHelper(storage)
        val info: LandscapeInfo
        if (file.isDirectory()) {
            // unpacked landscape folder, the manifest is read from its entry
            val manifestFile = ZipFileResolver.findEntry(file, "landscape.ywlj") ?: return null
            val id = file.getUri().toString()
            val stream = streamHelper.openStream(manifestFile.getUri()) ?: return null
            val manifest = LandscapeManifestIo.loadJson(stream)
            info = LandscapeInfo(id)
            info.manifest = manifest
            storeInfoAsync(info)
        } else {
            // Packaged files are read by LandscapeInfoReader, and a null from it ends the load
            // with null.
            info = LandscapeInfoReader().readManifest(streamHelper, file.getUri()) ?: return null
        }

        storeInfoAsync(info)
        val result = LandscapeViewItem(category, file.uri.toString())
        result.info = info
        result.timestamp = file.lastModified()
        // The thumbnail points at the local file path that FileLandscapeRepository derives from
        // the info, not at this document.
        result.thumbnailUrl = "file://" + FileLandscapeRepository.resolveLandscapeFile(info).getPath()
        var title = file.name
        if (title != null) {
            // trim .yla extension
            if (title.endsWith(".yla")) {
                // The match is case-sensitive: "park.yla" becomes "park", while "park.YLA" stays
                // unchanged.
                title = title.substring(0, title.length - 4)
            }
        }
        result.title = title

        // Both debug suffixes can apply, giving for example "park (auto) (nosky)".
        if (DebugFlags.showSkyInfo) {
            if (info.defaultView.manifest.wasSkyAutoMasked) {
                result.title += " (auto)"
            }
            if (!info.defaultView.manifest.wantSky) {
                result.title += " (nosky)"
            }
        }
        result.supportsActionMode = true
        return result
    }

    override fun deleteLandscape(landscapeItem: LandscapeViewItem): Boolean {
        return deleteLandscapeItem(landscapeItem)
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        val storage = YoStorage.getLandscapeStorage()
        if (!storage.isInitialized()) return false
        return storage.checkDirType(landscapeId, resolveStorageDirType())
    }

    fun setAutoMaskEnabled(enabled: Boolean) {
        autoMaskEnabled = enabled
    }

    fun setShowLocalNames(show: Boolean) {
        showLocalNames = show
    }

    private inner class DocumentsLoadTask(
        private val item: LandscapeViewItem
    ) : FunctionTask() {
        private var loadedItem: LandscapeViewItem? = null

        /**
         * Runs loadItemInfo and keeps its result, possibly null, for result() to hand to the
         * finish listener.
         */
        override fun doRun() {
            loadedItem = loadItemInfo(item)
        }

        override fun result(): LandscapeViewItem? {
            return loadedItem
        }
    }

    companion object {
        fun deleteLandscapeItem(landscapeItem: LandscapeViewItem): Boolean {
            // Throws if the item carries no info. The info id is parsed as the URI of the document
            // to delete.
            val info = checkNotNull(landscapeItem.info)
            val uri = Uri.parse(info.id)
            val file = DocumentFile.fromSingleUri(AppHolder.context(), uri)
            if (file == null) return false
            val ok = file.delete()
            // The model repository forgets the landscape only when the document delete succeeds. A
            // failed delete is logged and returns false.
            if (ok) {
                YoModel.landscapeRepo.removeLandscape(landscapeItem.landscapeId)
                return true
            } else {
                Log.i("landscape deleted yes=$ok, $uri")
                return false
            }
        }
    }
}
