/*
 * Loads landscape thumbnails into list items with Picasso, on the main thread. requestThumbnail
 * picks one of two paths. The first is a tagged, cropped, resized and optionally transformed load
 * of the thumbnail URL. The second, for local or content landscapes, is a load whose failure falls
 * back to extracting a thumbnail from the landscape archive with PhotoFileLoader and announcing it
 * through thumbReady. Requested keys and extracted file paths are kept in pendingTags, so dispose
 * can cancel tagged requests and the shared dispose timer can later invalidate those URIs in
 * Picasso's cache. thumbnailSize must be assigned before any request.
 */
package app.thumbnail

import android.content.Context
import android.net.Uri
import app.download.EnableFlag
import app.landscape.ui.LandscapeViewItem
import app.mathutil.NumberUtils
import app.resources2.DrawableIds
import app.text.StringUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import app.log.Logger
import core.ThreadManager
import res.DimenIds
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.createListener
import geom.Vector2
import rs.lib.mp.task.TaskEvent
import core.DebugFlags
import tasks.BatchRunner
import app.time.GuideTimer
import transform.CornerTransformation
import util.assertMainThread
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

abstract class ThumbnailLoader2(context: Context) {
    private val handler = ThreadManager.get().getHandler()

    val picasso: Picasso
        get() = Picasso.get()

    /**
     * Default transformation, built from the landscape thumbnail dimension; it is used when no
     * custom transformation is set.
     */
    private val thumbCache: CornerTransformation

    var placeholderRes = DrawableIds.thumbnailPlaceholder

    var transformEnabled = true
    /**
     * Holds requested keys and extracted file paths, used for cancelling and cache invalidation.
     * DisposeListener shares this list by reference, so later additions are included.
     */
    private val pendingTags = ArrayList<String>()
    /**
     * Archive extraction tasks in flight, keyed by thumbnail URL, so each key is extracted at most
     * once at a time.
     */
    private val loadTasks = ConcurrentHashMap<String, PhotoFileLoader>()
    val queue = Signal()
    /**
     * Distinct keys whose tagged download has finished, whether it succeeded or failed.
     */
    private val queuedKeys = HashSet<String>()
    private val downloadCallbacks = HashMap<String, DownloadCallback>()
    val thumbReady = MotionSignal<Any?>()
    private var disposed = false

    lateinit var thumbnailSize: Vector2

    var transformation: Transformation? = null

    companion object {
        /**
         * Shared by all loaders. A new loader's init stops it, so the cache is invalidated only if
         * no loader is created before the timer fires.
         */
        private var disposeTimer: GuideTimer? = null

        /**
         * Does nothing but log unless a dispose timer is pending; in that case it drops the timer
         * and invalidates every item, parsed as a URI, in batches.
         */
        private fun clearCache(picasso: Picasso, items: List<String>) {
            Logger.info("LandscapeThumbnailLoader", "clearCache: items ${items.size}")
            disposeTimer?.let {
                it.dispose()
                disposeTimer = null
                if (items.isNotEmpty()) {
                    BatchRunner.forEach(items, ClearCacheTask(picasso))
                }
                Logger.info("LandscapeThumbnailLoader", "clearCache: finished")
            }
        }

        class ClearCacheTask(private val picasso: Picasso) : BatchRunner.ItemTask() {
            override fun run() {
                picasso.invalidate(Uri.parse(currentItem() as String))
            }
        }
    }

    init {
        disposeTimer?.let {
            Logger.info("LandscapeThumbnailLoader", "init: removing dispose timer")
            it.stop()
            it.tickSignal.clear()
            disposeTimer = null
        }
        // This local value shadows the thumbnailSize property, which init leaves unassigned.
        val thumbnailSize = context.resources.getDimensionPixelSize(DimenIds.landscapeThumbnailSize)
        thumbCache = CornerTransformation(thumbnailSize, 0, CornerTransformation.CornerType.ALL)
    }

    protected fun requestThumbnail(placeholderIndex: Int, viewItem: LandscapeViewItem, listener: ThumbnailRequestListener) {
        assertMainThread()

        // Items without a thumbnail URL are ignored entirely.
        val thumbKey = viewItem.thumbnailUrl ?: return

        if (!pendingTags.contains(thumbKey)) {
            pendingTags.add(thumbKey)
        }

        val info = viewItem.info
        val landscapeId = viewItem.landscapeId

        // Local or content landscapes with info get the load that can fall back. Other items get
        // the plain tagged load only when the flag is off or the id is not remote, so with the
        // flag on, a remote id is not loaded here.
        if (info != null && (LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId))) {
            loadRemoteThumb(placeholderIndex, viewItem, listener)
        } else if (!EnableFlag.isEnabled() || !LandscapeInfo.isRemote(viewItem.landscapeId)) {
            loadThumbnail(thumbKey, listener)
        }
    }

    protected fun createFromArchive(placeholderIndex: Int, viewItem: LandscapeViewItem) {
        Logger.info("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: ${viewItem.landscapeId}")

        assertMainThread()

        val info = viewItem.info ?: return
        val thumbKey = viewItem.thumbnailUrl ?: return

        // Skips a key whose extraction is already running.
        if (loadTasks.containsKey(thumbKey)) return

        val thumbUrl = viewItem.thumbnailUrl ?: return

        // The source is the local file when its path is known; otherwise it is the info id parsed
        // as a URI.
        val uri = if (info.localPath != null) Uri.parse("file://${info.localPath}") else Uri.parse(info.id)

        val w = NumberUtils.roundFloatToInt(thumbnailSize.x)
        val h = NumberUtils.roundFloatToInt(thumbnailSize.y)

        val task = PhotoFileLoader(uri, w, h, info, StringUtils.replace(thumbUrl, "file://", ""))

        // The one-shot listener is added before start, so completion cannot be missed.
        task.onFinishSignal.addOnce(createListener<TaskEvent> { event ->
            onThumbReady(thumbKey, task, placeholderIndex, viewItem, event)
        })
        loadTasks[thumbKey] = task
        task.start()
    }

    private fun onThumbReady(thumbUrl: String, loadTask: PhotoFileLoader, placeholderIndex: Int, viewItem: LandscapeViewItem,  event: TaskEvent) {
        // Removed whatever the outcome, so a failed extraction can be retried by a later request.
        loadTasks.remove(thumbUrl)

        loadTask.resultPath?.let {
            Logger.info("LandscapeThumbnailLoader", "onThumbFileReady: $it")

            // After dispose, the result is neither tracked nor announced.
            if (!disposed) {
                pendingTags.add(it)
                thumbReady.dispatch(ThumbReadyEvent(placeholderIndex, viewItem))
            }
        }
    }

    private fun cancelPending() {
        for (tag in pendingTags) {
            picasso.cancelTag(tag)
        }
    }

    private fun loadThumbnail(thumbKey: String, listener: ThumbnailRequestListener) {
        val downloadCallback = DownloadCallback(thumbKey)
        // One callback per key; a newer request for the same key replaces the stored one.
        downloadCallbacks[thumbKey] = downloadCallback

        // Bundled assets are loaded through the file:///android_asset/ URL
        val thumbKey1 = StringUtils.replace(thumbKey, "assets://", "file:///android_asset/")
        val picasso = this.picasso
        listener.beginLoad()
        var requestCreator = picasso.load(thumbKey1)
            .tag(thumbKey)
            .centerCrop()
            .resize(NumberUtils.roundFloatToInt(thumbnailSize.x), NumberUtils.roundFloatToInt(thumbnailSize.y))
        if (transformEnabled) {
            requestCreator = requestCreator.transform(transformation ?: thumbCache)
        }

        listener.load(
            requestCreator.placeholder(placeholderRes),
            downloadCallback
        )
    }

    private fun loadRemoteThumb(placeholderIndex: Int, viewItem: LandscapeViewItem, listener: ThumbnailRequestListener) {
        listener.setPlaceholder(placeholderRes)

        val callback = object : Callback {
            override fun onSuccess() {

            }

            // A failed load falls back to extracting the thumbnail from the landscape archive.
            override fun onError(e: Exception) {
                createFromArchive(placeholderIndex, viewItem)
            }
        }

        // This request carries no tag, so cancelPending does not reach it.
        var requestCreator = picasso.load(viewItem.thumbnailUrl)
            .centerCrop()
            .resize(NumberUtils.roundFloatToInt(thumbnailSize.x), NumberUtils.roundFloatToInt(thumbnailSize.y))
        if (transformEnabled) {
            requestCreator = requestCreator.transform(transformation ?: thumbCache)
        }
        listener.load(
            requestCreator.placeholder(placeholderRes),
            callback
        )
    }

    private fun trackDownload(key: String) {
        if (disposed) {
            return
        }

        if (queuedKeys.contains(key)) {
            return
        }

        queuedKeys.add(key)
        // The queue signal is posted once, when the second distinct key arrives; later keys do not
        // post again.
        if (2 != queuedKeys.size) {
            return
        }

        handler.post(disposeTask)
    }

    fun dispose(shortTime: Boolean) {
        assertMainThread()
        disposed = true
        thumbReady.clear()
        queue.clear()
        cancelPending()
        // clearCache acts only if a dispose timer is pending.
        if (shortTime) {
            clearCache(picasso, pendingTags)
        }
    }

    fun startDisposeTimer() {
        Logger.info("LandscapeThumbnailLoader", "startDisposeTimer: ...")

        assertMainThread()

        // The delay is 10 seconds in debug builds and 10 minutes otherwise, converted to
        // milliseconds.
        val disposeTimer = GuideTimer((if (DebugFlags.isDebug) TimeUnit.SECONDS else TimeUnit.MINUTES).toMillis(10), 1)
        val disposeListener = DisposeListener(picasso, pendingTags)

        disposeTimer.tickSignal.add(disposeListener)
        disposeTimer.start()

        // Kept in the companion so the next loader's init can stop it.
        Companion.disposeTimer = disposeTimer
    }

    private inner class DownloadCallback(private val key: String) : Callback {
        override fun onSuccess() {
            trackDownload(key)
        }

        override fun onError(e: Exception) {
            Logger.error("LandscapeThumbnailLoader", "download: onError $key")
            trackDownload(key)
        }
    }

    class ThumbReadyEvent(var index: Int, var viewItem: LandscapeViewItem) : Event(Event.createType())

    protected class DisposeListener(private val picasso: Picasso, private val items: List<String>) : ObjectEventListener<Any?> {

        fun onDispose(e: GuideTimer) {
            clearCache(picasso, items)
        }

        override fun onEvent(e: Any?) {
            onDispose(e as GuideTimer)
        }
    }

    /**
     * Dispatches queue with no payload when the handler runs it.
     */
    private val disposeTask = Runnable { queue.dispatch() }

}
