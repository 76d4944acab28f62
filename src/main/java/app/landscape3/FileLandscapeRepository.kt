/*
 * Lists landscapes stored as plain local files or folders for one category, and loads their
 * manifests on demand. For the author category, loadViewItems first runs an id migration when one
 * is needed. It then lists the category directory into stub items sorted newest first, remembering
 * each stub with its LocalFile. loadViewItemInfo runs a FunctionTask per stub that reads
 * landscape.ywlj from the folder or .yla archive, builds LandscapeInfo and a full view item, and
 * passes that item to the callback. loadedItems is shared by the listing and the task's load and
 * is guarded by a lock on itself. The companion builds items for infos held elsewhere, derives
 * their thumbnail file and deletes local landscapes.
 */
package app.landscape3

import app.landscape.repo.LandscapeIdMigrator
import app.landscape.ui.LandscapeViewItem
import app.resources2.LandscapeFileNamer
import app.services.CrashlyticsFacade
import build.BuildFlags
import core.DebugFlags
import core.Log
import core.Platform
import kotlinx.serialization.json.JsonObject
import landscape.storage.StoragePermission
import landscape.storage.StorageHelper
import rs.lib.mp.file.ArchiveFileReader
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.fileUri
import rs.lib.mp.task.FunctionTask
import startup.AppInit
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeUtils
import java.util.Locale

class FileLandscapeRepository(private val category: String) : LandscapeRepository() {
    private val logTag = "FileLandscapeRepository::" + category
    private var autoMaskEnabled = false
    private var showLocalNames = false
    /**
     * Stubs of the last listing with their files. loadViewItems writes the list and loadItem reads
     * it, both while holding a lock on the list itself.
     */
    private val loadedItems = mutableListOf<FileItemFile>()
    /**
     * Loads in flight keyed by landscapeId. A request that duplicates a pending one is dropped.
     */
    private val pendingTasks = mutableMapOf<String, FileLoadTask>()

    private class FileItemFile(
        val item: LandscapeViewItem,
        val file: LocalFile
    )

    /**
     * Resolved on each call, so an unknown category throws IllegalArgumentException only when a
     * method needs the directory, not at construction.
     */
    private fun resolveLandscapesDir(): LocalFile {
        return when (category) {
            "author" -> LandscapeUtils.getAuthoredLandscapesDir()
            "recent" -> LocalFile(Disk.getStorageDirPath(4))
            else -> throw IllegalArgumentException("Unexpected category $category")
        }
    }

    init {
        Log.d(logTag, "INIT")
    }

    /**
     * Available when the build needs no storage permission, when that permission is granted, or,
     * for "author" only, when SAF is available.
     */
    override fun isAvailable(): Boolean {
        return !BuildFlags.needsStoragePermission() ||
            StorageHelper.storagePolicy.isGranted(StoragePermission.STORAGE) ||
            (category == "author" && StorageHelper.isSafAvailable())
    }

    /**
     * A new id is put into the collection, while a known id only gets its manifest replaced on the
     * existing object. Throws on a null id.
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

    private fun storeInfoAsync(info: LandscapeInfo) {
        val mainThread = Platform.mainThread()
        mainThread.post { storeInCollection(info) }
    }

    override fun loadViewItems(): List<LandscapeViewItem> {
        val migrationViewModel = WeatherSettingsViewModel()
        // Migration runs only for "author". A failed migration is reported, but listing still goes
        // on.
        if (migrationViewModel.needsMigration() && category == "author") {
            Log.d(logTag, "loadInfoAndViewItems: performing migration")
            val success = migrationViewModel.migrate()
            Log.d(logTag, "loadInfoAndViewItems: finished ok=$success")
            if (!success) {
                CrashlyticsFacade.logException(IllegalStateException("Landscape migration failed"))
            }
            val migratedIdMap = migrationViewModel.migrationMap()
            // A non-empty old-to-new id map is handed to LandscapeIdMigrator later on the main
            // thread, not applied here.
            if (!migratedIdMap.isEmpty()) {
                val mainThread = Platform.mainThread()
                mainThread.post { applyMigrationMap(migratedIdMap) }
            }
        }

        val result = mutableListOf<FileItemFile>()
        Log.d(logTag, "searching for landscape files in ${resolveLandscapesDir().getPath()}")
        // A directory that can't be listed gives an empty list.
        val files = resolveLandscapesDir().listFiles() ?: return emptyList()
        for (file in files) {
            // hidden files are skipped
            if (file.name.startsWith(".")) continue
            // The id is the file URI when the build uses absolute paths. Otherwise LandscapeInfo
            // builds it from the absolute path.
            val id = if (BuildFlags.usesAbsolutePaths())
                file.fileUri
            else
                LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.getPath())
            val item = LandscapeViewItem(category, id)
            item.timestamp = file.lastModified()
            // Stubs carry only an id and a timestamp; the rest comes from loadItem.
            item.isStub = true
            item.needsLoading = true
            result.add(FileItemFile(item, LocalFile(file.path)))
        }

        val sortedResult = result.sortedWith { o1, o2 -> compareByDate(o1, o2) }
        val viewItemResult = sortedResult.map { fileItem -> fileItem.item }
        // The list is cleared and refilled under its lock, so loadItem never searches a half-built
        // list.
        synchronized(loadedItems) {
            loadedItems.clear()
            loadedItems.addAll(sortedResult)
        }
        return viewItemResult
    }

    private fun compareByDate(o1: FileItemFile, o2: FileItemFile): Int {
        val t1 = o1.item.timestamp
        val t2 = o2.item.timestamp
        // Newest first: timestamps 200 and 100 give -1, so the item with 200 sorts ahead.
        return if (t1 < t2) 1 else if (t1 == t2) 0 else -1
    }

    private fun applyMigrationMap(migratedIdMap: MutableMap<String, String>) {
        LandscapeIdMigrator.migrate(migratedIdMap)
    }

    override fun loadViewItemInfo(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        if (pendingTasks.containsKey(item.landscapeId)) return
        val task = FileLoadTask(item)
        pendingTasks[item.landscapeId] = task
        // Clears the pending entry before the callback. A null result, such as from a missing or
        // unparsable manifest, invokes nothing.
        task.onFinishSignal.add { event ->
            pendingTasks.remove(item.landscapeId)
            val result = task.result()
            if (result != null) {
                callback.invoke(result)
            }
        }
        task.start()
    }

    private fun loadItem(item: LandscapeViewItem): LandscapeViewItem? {
        AppInit.ensureInitialized()
        // Returns null if the item is not in the last listing, so loadViewItems must run first.
        val itemFile = synchronized(loadedItems) { loadedItems.find { it.item.landscapeId == item.landscapeId } }
        if (itemFile == null) return null
        val file = itemFile.file
        val json: JsonObject?

        if (file.isDirectory()) {
            // An unpacked landscape keeps its manifest as landscape.ywlj inside the folder.
            val path = file.getPath() + "/landscape.ywlj"
            val text = rs.lib.mp.file.TextFileReader.readText(path)
            if (text == null) {
                Log.warn("manifest file load error, path=$path")
                return null
            }
            json = rs.lib.mp.json.JsonHelper.parseObjectSafely(text)
        } else {
            val ext = rs.lib.mp.file.RemoteUrlMapper.getFileExtension(file.getPath())?.lowercase(Locale.ROOT)
            // Only .yla archives are read, matched in any case: "Park.YLA" passes, while
            // "park.zip" returns null.
            if (ext != "yla".lowercase()) {
                Log.warn("Unexpected landscape file, path=" + file.getPath())
                return null
            }
            // The manifest comes from the archive's landscape.ywlj entry, and missing text ends
            // the load with null.
            val text = ArchiveFileReader.openEntry(file, "landscape.ywlj").readText()
            if (text == null) return null
            json = rs.lib.mp.json.JsonHelper.parseObjectSafely(text)
        }

        // When json is null, the manifest is left unread and unsealed.
        val manifest = LandscapeManifest()
        if (json != null) {
            manifest.readJson(json)
            manifest.seal()
        }
        if (DebugFlags.logManifest) {
            Log.d(logTag, "manifest loading ok=" + (json != null && !manifest.views.isEmpty()) + " for ${file.fileUri}")
        }

        val info = LandscapeInfo(item.landscapeId)
        info.manifest = manifest
        // Where the landscape lies, as a manifest load of a file landscape gives it: its delete
        // removes this file or folder.
        info.localPath = file.getPath()
        // Items whose info reports no manifest are dropped before anything is stored.
        if (!info.hasManifest) {
            Log.warn("loadItems: ERROR manifest not loaded ${file.getPath()}")
            return null
        }
        storeInfoAsync(info)
        val result = LandscapeViewItem(item.category, item.landscapeId)
        result.info = info
        result.timestamp = file.lastModified()
        // A thumbnail URL is set only for author landscapes, and only in builds that don't use
        // absolute paths.
        if (category == "author" && !BuildFlags.usesAbsolutePaths()) {
            result.thumbnailUrl = "file://" + FileLandscapeRepository.resolveLandscapeFile(info).getPath()
        }
        var title = file.name
        // The match is case-insensitive, so "Park.YLA" becomes "Park".
        if (title.endsWith(".yla", ignoreCase = true)) {
            title = title.substring(0, title.length - 4)
        }
        result.title = title
        // The name is shown only when local names are enabled and the title is not empty.
        result.showTitle = showLocalNames && !title.isNullOrEmpty()
        result.supportsActionMode = true
        return result
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        return landscapeId.startsWith("file://" + resolveLandscapesDir().getPath())
    }

    override fun deleteLandscape(landscapeItem: LandscapeViewItem): Boolean {
        return deleteLandscapeItem(landscapeItem)
    }

    fun setAutoMaskEnabled(enabled: Boolean) {
        autoMaskEnabled = enabled
    }

    fun setShowLocalNames(show: Boolean) {
        showLocalNames = show
    }

    private inner class FileLoadTask(
        private val item: LandscapeViewItem
    ) : FunctionTask() {
        private var loadedItem: LandscapeViewItem? = null

        /**
         * Runs loadItem and keeps its result, possibly null, for result().
         */
        override fun doRun() {
            loadedItem = loadItem(item)
        }

        override fun result(): LandscapeViewItem? {
            return loadedItem
        }
    }

    companion object {
        /**
         * Same as createItem, plus a thumbnail URL pointing at the file that resolveLandscapeFile
         * derives.
         */
        fun createItemWithLocation(category: String, landscapeInfo: LandscapeInfo): LandscapeViewItem {
            val result = createItem(category, landscapeInfo)
            result.thumbnailUrl = "file://" + resolveLandscapeFile(landscapeInfo).getPath()
            return result
        }

        /**
         * Builds a full item from an info already in hand, using the current time as the timestamp
         * rather than a file time. Throws if the info has no id.
         */
        private fun createItem(category: String, i: LandscapeInfo): LandscapeViewItem {
            val id = checkNotNull(i.id)
            val result = LandscapeViewItem(category, id)
            result.info = i
            result.timestamp = Platform.nowMillis()
            result.title = i.manifest.name
            // With both flags set, only " (nosky)" remains, because each branch rebuilds the title
            // from the manifest name.
            if (DebugFlags.showSkyInfo) {
                if (i.defaultView.manifest.wasSkyAutoMasked) {
                    result.title = i.manifest.name + " (auto)"
                }
                if (!i.defaultView.manifest.wantSky) {
                    result.title = i.manifest.name + " (nosky)"
                }
            }
            result.showComments = false
            result.showTitle = DebugFlags.showSkyInfo
            return result
        }

        /**
         * Joins the storage directory that Disk returns for 3 with the name LandscapeFileNamer
         * gives this info.
         */
        fun resolveLandscapeFile(landscapeInfo: LandscapeInfo): LocalFile {
            val dirPath = Disk.getStorageDirPath(3)
            val fileName = LandscapeFileNamer.fileNameFor(landscapeInfo)
            return LocalFile(dirPath, fileName)
        }

        fun deleteLandscapeItem(item: LandscapeViewItem): Boolean {
            // Requires info.localPath, which loadItem sets. An item without info or a path makes
            // this throw.
            val path = checkNotNull(item.info?.localPath)
            val file = LocalFile(path)
            val ok = file.delete()
            // The model repository drops the landscape only after the file delete succeeds.
            if (ok) {
                YoModel.landscapeRepo.removeLandscape(item.landscapeId)
                return true
            } else {
                Log.i("landscape deleted yes=$ok, $path")
                return false
            }
        }
    }
}
