/*
 * Drives a landscape card's cover. It restores the item from the bundle, chooses cover and
 * thumbnail URIs by landscape kind, and passes them to callbacks that the view supplies. It
 * publishes manifest-derived flags for photo author, night view and water as ObservableValues.
 * Native landscapes read their manifest info from LandscapeInfoCollection, while other kinds load
 * it through a LandscapeManifestLoadTask. All lateinit callbacks must be set before onViewCreated
 * runs. Item updates that arrive during a load set isReloadPending, and onCoverLoaded replays
 * them.
 */
package landscape.card

import app.download.UrlUtils
import app.landscape.ui.LandscapeViewItem
import startup.AppInit
import common.Bundle2
import core.Log
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.file.LocalFile
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

internal class DalteDexViewModel : ViewModel() {

    lateinit var landscapeItem: LandscapeViewItem
        private set
    lateinit var onLoadCover: (String) -> Unit
    /**
     * Local and content-URL landscapes use this instead of onLoadCover and get the whole item
     * rather than a URI; loadItemCover calls it as well.
     */
    lateinit var onLoadCoverForItem: (LandscapeViewItem) -> Unit
    /**
     * Maps a native short id to the URI of its thumbnail.
     */
    lateinit var nativeLandscapeThumbnailUriFactory: ((shortId: String) -> String)
    lateinit var onLoadThumbnail: (String) -> Unit
    lateinit var onOpenUrl: (String) -> Unit

    /**
     * Assigned only when the manifest names a photo author; invokePhotoAction does nothing while
     * it is null.
     */
    private var photoUrlAction: (() -> Unit)? = null

    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    /**
     * Records an item update that arrived while a load was running; onCoverLoaded consumes it.
     */
    private var isReloadPending = false
    val isLoading = ObservableValue(false)
    val isLoadingForItem = ObservableValue(false)
    /**
     * Whether the full cover image is on screen.
     */
    val isLoaded = ObservableValue(false)
    @JvmField
    val hasPhotoAuthor = ObservableValue<CharSequence?>(null)
    @JvmField
    val hasNightView = ObservableValue(false)
    @JvmField
    val hasWater = ObservableValue(false)

    fun onViewCreated(args: Bundle2) {
        // If cached info exists in LandscapeInfoCollection, it replaces the deserialized info, so
        // the card shares that instance.
        val item = LandscapeViewItem.deserialize(args.getString("item"))
        val existingInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
        if (existingInfo != null) {
            item.info = existingInfo
        }
        landscapeItem = item
        Log.d("CoverViewModel", "onViewCreated: item=$landscapeItem")
        // Stub items must never reach this point; check throws IllegalStateException for them.
        check(!landscapeItem.isStub)
        // A load already in progress keeps running with the previous item, although the new item
        // is already stored.
        if (isLoading.value) {
            return
        }

        isReloadPending = false
        loadCover()
    }

    fun cancelLoad() {
        cancelManifestLoad()
    }

    fun onItemUpdated(item: LandscapeViewItem) {
        Log.d("CoverViewModel", "onItemUpdated: item=$item")
        this.landscapeItem = item
        if (isLoading.value) {
            // The update is deferred until onCoverLoaded, because loadCover throws while a load is
            // running.
            isReloadPending = true
            return
        }
        loadCover()
    }

    fun onCoverLoaded() {
        Log.d("CoverViewModel", "onCoverLoaded: isReloadPending=$isReloadPending")
        if (isReloadPending) {
            // The flag is cleared first because loadCover throws when isLoading is still true.
            setIsLoading(false)
            loadCover()
        }
    }

    fun loadItemCover() {
        check(!isLoadingForItem.value)
        onLoadCoverForItem(landscapeItem)
    }

    @Suppress("unused")
    fun onInfoLoaded(landscapeInfo: LandscapeInfo) {
        populateLandscapeInfo(landscapeInfo)
    }

    private fun loadCover() {
        Log.d("CoverViewModel", "load: $landscapeItem")
        // Callers test isLoading before calling, so reaching this point while loading counts as an
        // error.
        if (isLoading.value) {
            throw IllegalStateException("Already loading");
        }
        AppInit.ensureInit()
        setIsLoading(true)
        this.isReloadPending = false
        populateFromCollection()
        val landscapeId = landscapeItem.landscapeId
        var coverUri: String? = null

        // A remote cover is read from the cache. The file name is the last path segment of the
        // photo.jpg download URI inside the landscape's download directory.
        if (LandscapeInfo.isRemote(landscapeId)) {
            // try to get the photo from cache
            val uri = LandscapeServer.createFileDownloadUri(landscapeId, "photo.jpg")
            val downloadDir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeId)

            val basename = UrlUtils.lastPathSegment(uri)
            coverUri = "file://" + LocalFile(downloadDir, basename).path

        } else if (LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)) {
            // This returns early: no thumbnail, no onLoadCover, and isLoading stays true.
            onLoadCoverForItem(landscapeItem)
            return
        } else if (LandscapeInfo.isNative(landscapeId)) {
            coverUri = LandscapeServer.createNativeDalteDexDownloadUri(landscapeItem.shortId)
        }
        // An id that matches none of the kinds above ends here with an IllegalStateException.
        if (coverUri == null) {
            throw IllegalStateException("Required value was null.")
        }

        if (LandscapeInfo.isNative(landscapeId)) {
            val shortId = NativeLandscapeIds.findShortId(landscapeId)
            val thumbnailUri = nativeLandscapeThumbnailUriFactory(shortId)
            onLoadThumbnail(thumbnailUri)
        } else if (LandscapeInfo.isRemote(landscapeId)) {
            onLoadThumbnail(landscapeItem.thumbnailUrl ?: "")
        }
        onLoadCover(coverUri)
    }

    private fun cancelManifestLoad() {
        val task = manifestLoadTask
        if (task != null) {
            // The listeners are removed before cancel, so onManifestLoaded never runs for a
            // cancelled task.
            task.onFinishSignal.removeAll()
            task.cancel()
            manifestLoadTask = null
        }
    }

    private fun populateFromCollection() {
        // Non-native items always start a manifest load. Native items use cached info and only
        // when it is present.
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            // init task to load the manifest
            loadManifest()
            return
        }
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
        if (landscapeInfo != null) {
            populateLandscapeInfo(landscapeInfo)
        }
    }

    private fun loadManifest() {
        // Only one manifest task runs at a time. A call made while one is running does nothing,
        // even if the item has changed since it started.
        if (manifestLoadTask != null) {
            // already loading
            return
        }
        // load the manifest
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.add(EventListener.create { onManifestLoaded(task) })
        manifestLoadTask = task
        task.start()

    }

    private fun onManifestLoaded(task: LandscapeManifestLoadTask) {
        if (task.isSuccess) {
            // The info is read back from LandscapeInfoCollection, not from the task.
            val info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
            if (info != null) {
                // An info already attached to the item is kept; only a missing one is filled in.
                if (landscapeItem.info == null) {
                    landscapeItem.info = info
                }
                populateLandscapeInfo(info)
            }
        }
        // The field is cleared on failure as well, so a later loadManifest can start a new task.
        manifestLoadTask = null
    }

    private fun populateLandscapeInfo(info: LandscapeInfo) {
        // Without a manifest, the published flags keep whatever values they had before.
        if (!info.hasManifest) {
            Log.i("populateLandscapeInfo: manifest NOT loaded")
            return
        }

        val photoAuthor = info.manifest.photoAuthor
        // This holds the author text itself, or null, rather than a boolean.
        this.hasPhotoAuthor.value = photoAuthor
        if (!photoAuthor.isNullOrEmpty()) {
            val url = info.manifest.photoUrl
            // The URL is captured now; openPhotoUrl ignores a null URL.
            this.photoUrlAction = { openPhotoUrl(url) }
        }
        this.hasNightView.value = info.manifest.hasView(LandscapeViewInfo.ID_NIGHT)
        this.hasWater.value = info.manifest.defaultView.water != null
    }

    private fun openPhotoUrl(url: String?) {
        if (url != null) {
            onOpenUrl(url)
        }
    }

    fun dispose() {
        onDispose()
    }

    fun invokePhotoAction() {
        photoUrlAction?.invoke()
    }

    override fun onDispose() {
        cancelManifestLoad()
        // The manifest task is cancelled first, then removeAll is called on every observable that
        // the view may watch.
        isLoading.removeAll()
        isLoadingForItem.removeAll()
        isLoaded.removeAll()
        hasPhotoAuthor.removeAll()
        hasNightView.removeAll()
        hasWater.removeAll()
    }

    fun setIsLoading(value: Boolean) {
        // A call with an unchanged value returns at once, so it neither writes the value nor logs.
        if (value == this.isLoading.value) return
        this.isLoading.value = value
        Log.d("CoverViewModel", "setIsLoading: $value")
    }

    companion object

}
