/*
 * Loads one image into an RsBitmap for BitmapCache, either from a path or from a raw resource.
 * doStart registers the task with BitmapCache on the main thread and starts StreamLoadTask. That
 * worker opens a stream, decodes it with BitmapDecoder or with BitmapFactory plus TextureUtil, and
 * can extract WallpaperColors. It posts the outcome back through threadController to onLoadFinish,
 * which releases the bitmap on cancel or error and otherwise calls done(). Both onLoadFinish's
 * cancel branch and doFinish remove the task from BitmapCache.
 */
package app.bitmap

import android.app.WallpaperColors
import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.os.Build
import app.services.AnalyticsFacade
import app.services.CrashlyticsFacade
import core.AppHolder
import core.DebugFlags
import core.Log
import core.Platform
import graphics.RsBitmap
import graphics.RsBitmapConverter
import i18n.Localizer
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BitmapDecoder
import rs.lib.mp.task.Task2
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class BitmapLoadTask : Task2 {
    /**
     * Set just before done() and cleared right after it, so a consumer must take the bitmap during
     * the finish notification; on cancel or error it stays null.
     */
    var bitmap: RsBitmap? = null
        private set
    /**
     * When true and the device runs API 27 or newer, the worker also computes wallpaperColors from
     * the decoded image.
     */
    var extractColors = false
    var wallpaperColors: WallpaperColors? = null
    private var context: Context? = null
    /**
     * -1 marks a path-based task; getKey and openStream use it to choose between path handling and
     * the raw-resource branch.
     */
    private var resourceId = -1

    /**
     * Only the BitmapFactory branch passes this to TextureUtil.createBitmap; the native decoder
     * ignores it.
     */
    var targetSize = 0xffffff

    /**
     * Asset or file system path.
     */
    private var path: String? = null

    constructor(context: Context?, path: String) : super() {
        this.context = context
        this.path = path
        this.name = path
    }

    constructor(context: Context?, resourceId: Int) : super() {
        this.context = context
        this.resourceId = resourceId
        this.name = "resource=$resourceId"
    }


    /**
     * Unregistering here means later requests for the same key no longer find this task and start
     * a fresh load.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        BitmapCache.removeTask(this)
    }

    override fun doStart() {
        Platform.mainThread().assertThread()
        if (BitmapCache.isLogEnabled()) {
            Log.i("BitmapLoadTask.doStart(), key=${getKey()}")
        }

        // Registering before the worker starts lets a request that runs later on the main thread
        // find this load and join it.
        BitmapCache.addTask(this)
        val assets = AppHolder.context().assets
        // For a resource-built task path is null, which steers openStream to openRawResource.
        val loadTask = StreamLoadTask(assets, path)
        loadTask.start()
    }

    fun getKey(): String {
        // Resource tasks use BitmapCache.keyOf(resourceId) and path tasks use the path itself;
        // checkNotNull throws if neither was set.
        return if (resourceId != -1) {
            BitmapCache.keyOf(resourceId)
        } else {
            checkNotNull(path)
        }
    }

    private fun onLoadFinish(bitmap: RsBitmap?, error: RsError?) {
        if (BitmapCache.isLogEnabled()) {
            Log.i("BitmapLoadTask.onLoadFinish(), " + "key=" + getKey() + ", cancelled=" + this.isCancelled)
        }
        // A cancelled task drops any decoded bitmap and never calls done() or errorFinish, so its
        // only cleanup is unregistering from the cache.
        if (this.isCancelled) {
            if (bitmap != null) {
                bitmap.release()
                if (BitmapCache.isLogEnabled()) {
                    // Integer MB estimate at 4 bytes per pixel, e.g. 2000x1000 gives 8000000
                    // bytes, logged as 8.
                    Log.i("bitmap released ${bitmap.width}x${bitmap.height}, ${bitmap.width * bitmap.height*4/1000/1000} MB, path=$path")
                }
            }
            this.bitmap = null
            BitmapCache.removeTask(this)
            return
        }
        this.bitmap = bitmap

        if (error != null) {
            // A bitmap that comes with an error is released so it is not kept alongside the
            // failure.
            if (bitmap != null) {
                bitmap.release()
            }
            this.bitmap = null
            errorFinish(error)
            return
        }

        // Both null is an inconsistent result, so the path is recorded with Crashlytics and the
        // task fails instead of finishing without a bitmap.
        if (bitmap == null) {
            CrashlyticsFacade.setString("myPath", path)
            CrashlyticsFacade.recordException(IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
            return
        }
        done()

        this.bitmap = null
    }

    companion object {
        @JvmField
        var useNativeDecoder = true
    }


    /**
     * Runs doRun on the Platform.scope() coroutine scope and reports back to the outer task only
     * through threadController.post.
     */
    private inner class StreamLoadTask(
        private val assets: AssetManager,
        /**
         * Asset's path or file system path
         */
        private val path: String?
    ) : ScopedTask(Platform.scope()) {
        private var bitmap2: RsBitmap? = null

        private fun openStream(): InputStream? {
            var stream: InputStream? = null
            try {
                val context = context
                if (path != null) {
                    var isAsset = !path.contains("://") && !path.startsWith("/")
                    var p = path
                    if (!isAsset && p.startsWith("assets://")) {
                        p = p.substring(9)
                        isAsset = true
                    }
                    if (isAsset) {
                        // "archive:entry" points to an entry inside a zip file
                        val fileParts = p.split(":")
                        // Only exactly one colon selects zip mode, e.g. "pack.zip:sky.jpg"; paths
                        // with more colons are opened as plain assets.
                        if (fileParts.size == 2) {
                            stream = try {
                                assets.open(fileParts[0])
                            }
                            catch (e: IOException) {
                               // Falls back to the file system for archives that are not assets;
                               // if this also fails, its FileNotFoundException reaches the outer
                               // IOException handler.
                               FileInputStream(fileParts[0])
                            }
                            val zipStream = ZipInputStream(stream)
                            stream = zipStream
                            var entry: ZipEntry? = null
                            // Entries are scanned in order; with no match the archive is closed
                            // and null signals "not found".
                            while (true) {
                                entry = zipStream.nextEntry
                                if (entry == null) {
                                    zipStream.close()
                                    return null
                                }
                                if (entry.name == fileParts[1]) {
                                    break
                                }
                            }
                            // The ZipInputStream now sits at the start of the matched entry, so
                            // reading it yields only that entry's bytes.
                            stream = zipStream
                        } else {
                            stream = assets.open(p)
                        }
                    } else {
                        stream = FileInputStream(p)
                    }
                } else if (context != null && resourceId != -1) {
                    val resources = context.resources
                    stream = resources.openRawResource(resourceId)
                }
            } catch (e: IOException) {
                try { stream?.close() } catch (ignored: IOException) { }
                stream = null
            }
            return stream
        }

        /**
         * Decodes with BitmapFactory and converts the result through TextureUtil; a null decode is
         * turned into a thrown RsError that tells a missing file apart from an unreadable one.
         */
        private fun loadJava(stream: InputStream): RsBitmap? {
            var bitmap: RsBitmap?
            try {
                val srcBitmap = BitmapFactory.decodeStream(stream)
                if (srcBitmap == null) {
                    val file = File(path ?: throw IllegalStateException("Required value was null."))
                    if (!file.exists()) {
                        val error = RsError("error", Localizer.localize("Landscape load error"), "Bitmap file missing, myPath=" + path)
                        throw error
                    } else {
                        Log.e("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + path)
                        val error = RsError("error", Localizer.localize("Landscape load error"), "Bitmap is null, but file exists")
                        throw error
                    }
                } else {
                    bitmap = TextureUtil.createBitmap(srcBitmap, getKey(), targetSize)
                    // The intermediate Android bitmap is recycled at once because
                    // TextureUtil.createBitmap produced the RsBitmap from it.
                    srcBitmap.recycle()
                }
            } catch (e: IOException) {
                bitmap = null
                Log.w("bitmap not found, path: \"" + path + "\"")
            }
            return bitmap
        }

        override fun doRun() {
            val stream = openStream()
            // A missing stream finishes with a "fileNotFound" error without any decode attempt.
            if (stream == null) {
                Log.w("bitmap not found, path: \"" + path + "\"")
                threadController.post { this@BitmapLoadTask.onLoadFinish(null, RsError("fileNotFound", "Bitmap not found")) }
                return
            }
            var error: RsError? = null

            try {
            // Resource loads have a null path and so always take the BitmapFactory branch.
            if (useNativeDecoder && path != null) {
                try {
                    // Reads the whole stream into one array before decoding, which is where large
                    // images hit OutOfMemoryError.
                    val data = stream.readBytes()
                    bitmap2 = BitmapDecoder.decode(data)
                } catch (e: OutOfMemoryError) {
                    CrashlyticsFacade.setString("path", path)
                    CrashlyticsFacade.setString("e", e.message)
                    CrashlyticsFacade.recordException(OutOfMemoryError("Bitmap load"))
                    error = RsError("outOfMemory", "Out of memory bitmap load")
                    error.details = e.message
                    val map = HashMap<String, String?>()
                    map["path"] = path
                    AnalyticsFacade.logEvent("bitmap_load_error_oom", map)
                } catch (e: Exception) {
                    // With DebugFlags.throwOnError the exception is rethrown on the main thread so
                    // it crashes visibly; the error is still recorded for the normal failure path.
                    if (DebugFlags.throwOnError) {
                        Platform.mainThread().post {
                            CrashlyticsFacade.setString("path", path)
                            CrashlyticsFacade.recordException(e)
                            if (DebugFlags.throwOnError) {
                                throw IllegalStateException("Bitmap load error")
                            }
                        }
                    }
                    error = RsError("error", "Bitmap load error")
                    error.details = e.message
                    CrashlyticsFacade.setString("path", path)
                    CrashlyticsFacade.recordException(java.lang.IllegalStateException("Bitmap load error"))
                    val map = HashMap<String, String?>()
                    map["path"] = path
                    AnalyticsFacade.logEvent("bitmap_load_error", map)
                }
            } else {
                try {
                    bitmap2 = loadJava(stream)
                    // A null result from loadJava, which happens when it catches an IOException,
                    // is mapped to a generic error.
                    if (bitmap2 == null) {
                        error = RsError("error", "Unknown error")
                    }
                } catch (e: OutOfMemoryError) {
                    Log.e("BitmapLoadTask.OutOfMemory", """
     myPath=$path, e...
     ${Log.stackTrace(e)}
     """.trimIndent())
                    error = RsError("outOfMemory", "Out of memory")
                } catch (e: RsError) {
                    error = e
                } catch (e: Error) {
                    error = RsError("error", Localizer.localize("Error"), e.message)
                }
            }
            } finally {
                // The stream is closed in every outcome, including the zip case, before color
                // extraction.
                try { stream.close() } catch (ignored: IOException) { }
            }

            var wallpaperColors: WallpaperColors? = null
            // Colors are computed on the worker thread from a temporary Android bitmap that is
            // recycled immediately.
            if (error == null && extractColors && Build.VERSION.SDK_INT >= 27) {
                val t = Platform.nowMillis()
                val rsBitmap = bitmap2 ?: throw IllegalStateException("Required value was null.")
                val bitmap = RsBitmapConverter.toBitmap(rsBitmap) ?: throw IllegalStateException("Required value was null.")
                wallpaperColors = WallpaperColors.fromBitmap(bitmap)
                bitmap.recycle()
                Log.i("wallpaperColors extracted ms=" + (Platform.nowMillis() - t)
                    + ", thread=" + Thread.currentThread())
            }

            threadController.post {
                // Colors are assigned before onLoadFinish so they are already visible when done()
                // notifies listeners.
                if (extractColors && Build.VERSION.SDK_INT >= 27) {
                    this@BitmapLoadTask.wallpaperColors = wallpaperColors
                }
                this@BitmapLoadTask.onLoadFinish(bitmap2, error)
            }
        }

    }
}
