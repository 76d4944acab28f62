/*
 * Serves one caller's request for a bitmap by path or resource id, working with BitmapCache on the
 * main thread. doStart first joins any BitmapLoadTask already running for the same key, then tries
 * the cache, and only then starts a new load task. LoadFinishListener copies bitmap, error and
 * wallpaperColors from the finished load task and applies them through threadController.
 * Cancelling detaches the listener and releases this request's cache entry.
 */
package app.bitmap

import android.app.WallpaperColors
import android.content.Context
import core.Log
import core.Platform
import graphics.RsBitmap
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import util.NameHashes

class BitmapRequestLoadTask : Task2 {
    var bitmap: RsBitmap? = null
        private set
    /**
     * The load task this request listens to, which may be shared with other requests for the same
     * key; cleared when its result arrives or on cancel.
     */
    private var loadTask: BitmapLoadTask? = null
    var extractColors = false
    var wallpaperColors: WallpaperColors? = null
        private set
    private var context: Context? = null
    /** Asset or file system path */
    private var path: String? = null
    private val loadListener = LoadFinishListener()


    /**
     * -1 marks a path-based request; the cache methods below branch on it.
     */
    private var resourceId = -1
    var targetSize = 0xffffff

    constructor(context: Context?, path: String, name: String): super() {
        this.context = context
        this.path = path
        this.name = name + "-path=" + path
    }

    /** To load bitmap by resourceId */
    constructor(context: Context?, resourceId: Int, name: String): super() {
        this.context = context
        this.resourceId = resourceId
        this.name = name + "-resourceId=" + resourceId
    }

    /**
     * Cleanup is posted to the main thread, where the listener is removed. The shared load task is
     * not cancelled, so other requests waiting on it still get its result.
     */
    override fun doCancel() {
        if (BitmapCache.isLogEnabled()) Log.i("BitmapRequestLoadTask.doCancel(), " + name)
        Platform.mainThread().post {
            loadTask?.let {
                it.onFinishSignal.removeListener(loadListener)
                loadTask = null
            }

            clearBitmap()
        }
    }
    
    override fun doFinish(e: TaskEvent) {
        if (BitmapCache.isLogEnabled()) Log.i("BitmapRequestLoadTask.doFinish(), " + name)
    }
    
    override fun doStart() {
        if (BitmapCache.isLogEnabled()) Log.i("BitmapRequestLoadTask.doStart(), " + name)
        Platform.mainThread().post {
            // Cancellation may occur between start() and this posted block, so it is checked again
            // here.
            if (isCancelled) return@post
            val details = findLoadTask()
            if (details != null) {
                // Joining an in-flight load avoids decoding the same image twice; the result
                // arrives through loadListener.
                details.onFinishSignal.addListener(loadListener)
                this.loadTask = details
                return@post
            }
            bitmap = null
            var bitmap = if (path != null) {
                BitmapCache.getBitmapByPath(path!!)
            } else {
                BitmapCache.getBitmapByResource(resourceId)
            }
            this.bitmap = bitmap
            if (bitmap != null) {
                // A cache hit still finishes asynchronously through threadController, with a
                // second cancel check.
                threadController.post {
                    if (!isCancelled) done()
                }
                return@post
            }
            val task: BitmapLoadTask = if (path != null) {
                BitmapLoadTask(context, path!!)
            } else {
                // A resource request cannot be opened without a Context, so it fails immediately.
                if (context == null) {
                    throw IllegalStateException("Unexpected input, path=$path, context=$context")
                }
                BitmapLoadTask(context!!, resourceId)
            }
            task.extractColors = extractColors
            task.targetSize = targetSize
            task.onFinishSignal.addListener(loadListener)
            loadTask = task
            task.start()
        }
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    /**
     * Clears the field on the calling thread at once, while the cache release runs later on the
     * main thread.
     */
    fun clearBitmap() {
        Platform.mainThread().post {
            if (resourceId != -1) {
                BitmapCache.releaseByResource(resourceId)
            } else {
                BitmapCache.releaseByPath(checkNotNull(path))
            }
        }
        bitmap = null
    }
    
    /**
     * Remove bitmap entry from cache.
     */
    private fun releaseFromCache() {
        Platform.mainThread().assertThread()
        if (resourceId != -1) {
            BitmapCache.removeByResource(resourceId)
        } else {
            BitmapCache.removeByPath(checkNotNull(path))
        }
    }

    /**
     * Looks up a running load by this request's key, using the same resource or path branch as the
     * release methods.
     */
    private fun findLoadTask(): BitmapLoadTask? {
        Platform.mainThread().assertThread()
        return if (resourceId != -1) {
            BitmapCache.findTaskByResource(resourceId)
        } else {
            BitmapCache.findTaskByPath(checkNotNull(path))
        }
    }

    private inner class LoadFinishListener: ObjectEventListener<Any> {
        /**
         * Returns early once this request is cancelled; the listener removes itself so each load
         * task reports to it at most once.
         */
        fun onTaskFinished(e: TaskEvent) {
            if (isCancelled) return
            val task = e.task as BitmapLoadTask
            if (BitmapCache.isLogEnabled()) Log.i("BitmapRequestLoadTask, LoadTask.onLoadFinish(), " + name + ", cancelled=" + task.isCancelled + ", task=" + NameHashes.formatHash(task.hashCode()))
            task.onFinishSignal.removeListener(this)
            if (task.isCancelled) {
                errorFinish(RsError("error", "Cancelled"))
                return
            }
            // Read synchronously here because BitmapLoadTask clears its bitmap right after done().
            val bitmap = task.bitmap
            val error = task.error
            if (error == null && null == bitmap) {
                throw IllegalStateException("bitmap is null with no error, path=" + path)
            }
            val wallpaperColors = task.wallpaperColors
            threadController.post {
                loadTask = null
                this@BitmapRequestLoadTask.bitmap = bitmap
                this@BitmapRequestLoadTask.wallpaperColors = wallpaperColors
                // An error is reported even if this request was cancelled after the event fired;
                // only success checks cancellation.
                if (error != null) {
                    errorFinish(error)
                    return@post
                }
                if (isCancelled) return@post
                done()
            }
        }

        override fun onEvent(value: Any) {
            onTaskFinished(value as TaskEvent)
        }
    }

}
