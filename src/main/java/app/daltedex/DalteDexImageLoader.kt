/*
 * Loads a landscape's cover photo by one of three paths, chosen by its id. Remote ids download
 * "photo.jpg" through a server task. Native ids fetch a server URI through Picasso, scaled to the
 * screen. Other ids decode "photo.jpg" from a content URI, a .yla zip or a folder, downsampled to
 * the screen and EXIF-rotated. Each result goes out on coverSignal, with null on failure, and
 * loadingState tracks the load. Work is launched in a main-thread scope and decoding is moved to
 * IO. dispose drops listeners, cancels a pending download and ends the scope.
 */
package app.daltedex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.landscape.ui.LandscapeViewItem
import app.bitmap.SampleSizeCalculator
import bitmaps.ExifRotator
import com.squareup.picasso.Picasso
import coroutine.CoroutineErrorHandler
import core.AppHolder
import imageload.PicassoBitmaps
import app.image.ExifOrientationReader
import imaging.ScreenUtils
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import core.Log
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.EventListeners
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FileUtil
import rs.lib.mp.task.TaskEvent
import storage.ZipFileResolver
import streams.ContentUriStreamProvider
import streams.FileStreamProvider
import streams.StreamHelper
import streams.StreamProvider
import streams.ZipEntryStreamProvider
import utils.StreamUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

class DalteDexImageLoader {
    /**
     * Non-null only while a remote download is running.
     */
    private var downloadTask: FileDownloadClientTask? = null
    /**
     * Because the scope runs on Main, signal dispatches and loadingState updates happen on the
     * main thread, while blocking work is switched to Dispatchers.IO.
     */
    private val scope = CoroutineScope(CoroutineErrorHandler + Dispatchers.Main)
    val loadingState = ObservableValue(false)
    val coverSignal = MotionSignal<Bitmap?>()
    private val context = AppHolder.context

    /**
     * Finish listeners are removed before cancel, so the cancelled task cannot reach
     * onDownloadFinished. After scope.cancel, loads that are still running never dispatch.
     */
    fun dispose() {
        coverSignal.removeAll()
        downloadTask?.let { task ->
            task.onFinishSignal.removeAll()
            task.cancel()
            downloadTask = null
        }
        scope.cancel()
        loadingState.removeAll()
    }

    fun loadPhoto(item: LandscapeViewItem) {
        Log.info("DalteDexImageLoader", "loadPhoto: ${item.landscapeId}")
        // The remote branch clears this flag when the download finishes, before the Picasso load
        // of the file completes.
        loadingState.value = true
        if (LandscapeInfo.isRemote(item.landscapeId)) {
            downloadRemote(item)
            return
        }
        if (LandscapeInfo.isNative(item.landscapeId)) {
            val metrics = context.resources.displayMetrics
            scope.launch {
                val uri = getCoverUri(item)
                val bitmap = withContext(Dispatchers.IO) {
                    val creator = Picasso.get().load(Uri.parse(uri))
                    // A 0 dimension tells Picasso to keep the aspect ratio, so the image is scaled
                    // to match the screen's longer side. For example, on a 1080x2340 portrait
                    // screen it is resized to a height of 2340.
                    val creator1 = if (metrics.heightPixels > metrics.widthPixels) {
                        creator.resize(0, metrics.heightPixels)
                    } else {
                        creator.resize(metrics.widthPixels, 0)
                    }
                    PicassoBitmaps.fetch(creator1)
                }
                loadingState.value = false
                coverSignal.dispatch(bitmap)
            }
            return
        }
        // Items that are neither remote nor native are loaded only when info is present; otherwise
        // nothing is dispatched.
        if (item.info == null) return
        scope.launch {
            val bitmap = try {
                withContext(Dispatchers.IO) {
                    loadFromMelvaDex(item)
                }
            } catch (e: IOException) {
                null
            }
            loadingState.value = false
            coverSignal.dispatch(bitmap)
        }
    }

    private fun downloadRemote(item: LandscapeViewItem) {
        // Throws IllegalStateException if a download is still running, so a remote item can only
        // be requested again after the previous one finishes or after dispose.
        check(downloadTask == null)
        val task = LandscapeServer.createFileDownloadTask(item.landscapeId, "photo.jpg")
        // once detaches the listener after the first finish event.
        task.onFinishSignal.once(EventListeners.create { event: TaskEvent ->
            onDownloadFinished(task, event)
        })
        task.start()
        downloadTask = task
    }

    private fun onDownloadFinished(task: FileDownloadClientTask, event: TaskEvent) {
        loadingState.value = false
        downloadTask = null
        if (task.isSuccess) {
            loadPicassoUri("file://" + checkNotNull(task.resultFile).path)
        } else {
            coverSignal.dispatch(null)
        }
    }

    private fun loadFromMelvaDex(item: LandscapeViewItem): Bitmap? {
        Log.info("DalteDexImageLoader", "loadFromMelvaDex")
        var bitmap = decodeFromUri(item.landscapeId) ?: return null
        // The manifest rotation is applied in degrees on top of any EXIF rotation already done
        // while decoding.
        val rotation = item.info?.manifest?.defaultView?.rotation ?: 0
        if (rotation != 0) {
            val matrix = Matrix(); matrix.setRotate(rotation.toFloat())
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            // The unrotated source is recycled at once to free its pixel memory, since only the
            // rotated copy is returned.
            bitmap.recycle(); bitmap = rotated
        }
        return bitmap
    }

    private fun loadPicassoUri(uri: String) {
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                PicassoBitmaps.fetch(Picasso.get().load(uri))
            }
            coverSignal.dispatch(bitmap)
        }
    }

    private fun decodeFromUri(uri: String): Bitmap? {
        if (uri.startsWith("content://")) {
            val documentFile = DocumentFile.fromSingleUri(context, Uri.parse(uri))
            val parsedUri = Uri.parse(uri)
            // A content URI that resolves to a folder is searched for an archive document holding
            // "photo.jpg"; any other content URI is read as a zip archive itself.
            if (documentFile != null && documentFile.isDirectory) {
                val zipDocument = ZipFileResolver.findDocument(uri) ?: return null
                val photoFile = ZipFileResolver.findFile(zipDocument, "photo.jpg") ?: return null
                val contentUri = photoFile.uri
                return decodeFromStream(ContentUriStreamProvider(context, contentUri))
            } else {
                val stream = StreamHelper.openStream(context, parsedUri) ?: return null
                val zipStream = ZipInputStream(stream)
                try {
                    // The entry provider receives the archive URI and the entry name, and opens
                    // the archive itself.
                    val bitmap = decodeFromStream(
                        ZipEntryStreamProvider(
                            context,
                            parsedUri,
                            "photo.jpg"
                        )
                    )
                    return bitmap
                } finally {
                    zipStream.close()
                }
            }
        }

        val filePath = uri.replace("file://", "")
        if (!File(filePath).exists()) return null
        if (uri.endsWith(".yla")) {
            // A .yla file is opened with ZipFile, so the entry can be reopened by
            // resetOrReopenStream when needed.
            val zipFile = ZipFile(filePath)
            try {
                val zipEntry = zipFile.getEntry("photo.jpg") ?: return null
                val bitmap = decodeFromZipEntry(zipFile, zipEntry)
                return bitmap
            } finally {
                zipFile.close()
            }
        }

        // Otherwise the path is treated as a folder that holds "photo.jpg" directly.
        val file = File(uri.replace("file://", "") + "/" + "photo.jpg")
        return decodeFromStream(FileStreamProvider(file))
    }

    @Throws(IOException::class)
    private fun resetOrReopenStream(stream: InputStream, file: ZipFile, entry: ZipEntry): InputStream {
        try {
            stream.reset()
        }
        catch (e: IOException) {
            StreamUtils.closeQuietly(stream)
            return file.getInputStream(entry)
        }
        return stream
    }

    @Throws(IOException::class)
    fun decodeFromZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        var inputStream = zipFile.getInputStream(zipEntry)
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        // A BufferedInputStream is wrapped in when needed so that mark and reset work for the
        // passes that follow.
        if (!inputStream.markSupported()) inputStream = BufferedInputStream(inputStream)

        inputStream.mark(DECODE_BUFFER_SIZE)
        BitmapFactory.decodeStream(inputStream, null, options)

        val screenSize = ScreenUtils.getScreenSize(AppHolder.context)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]

        val imageWidth = options.outWidth
        val imageHeight = options.outHeight

        // Calculate the sample size
        options = BitmapFactory.Options().also {
            // The longer image side is divided by the shorter screen side. For example, a
            // 4000x3000 image on a 1080x2340 screen gives floor(4000/1080) = 3, which is passed to
            // toSampleSize. An image smaller than the screen gives 0.
            it.inSampleSize = SampleSizeCalculator.toSampleSize(
                floor(max(imageWidth, imageHeight) / min(screenWidth, screenHeight).toDouble())
                    .roundToInt()
            )
        }

        inputStream = resetOrReopenStream(inputStream, zipFile, zipEntry)

        val bitmap: Bitmap?
        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }

        if (bitmap == null) return null

        // The EXIF reader needs the file header, so the stream goes back to its start after the
        // full decode has consumed it.
        inputStream = resetOrReopenStream(inputStream, zipFile, zipEntry)
        val exif = ExifOrientationReader.readOrientation(inputStream)

        StreamUtils.closeQuietly(inputStream)
        return ExifRotator.rotate(bitmap, exif)
    }

    @Throws(IOException::class)
    fun decodeFromStream(streamProvider: StreamProvider): Bitmap? {
        val stream = checkNotNull(streamProvider.open())
        val bytes = stream.use { FileUtil.readBytes(it) }
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        val screenSize = ScreenUtils.getScreenSize(AppHolder.context)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]

        val imageWidth = options.outWidth
        val imageHeight = options.outHeight

        // Calculate the sample size
        options = BitmapFactory.Options().also {
            // Same sample-size rule as decodeFromZipEntry: floor of the longer image side divided
            // by the shorter screen side.
            it.inSampleSize = SampleSizeCalculator.toSampleSize(
                floor(max(imageWidth, imageHeight) / min(screenWidth, screenHeight).toDouble())
                    .roundToInt()
            )
        }

        val bitmap: Bitmap?
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }

        if (bitmap == null) return null

        val inputStream = ByteArrayInputStream(bytes)
        val exif = ExifOrientationReader.readOrientation(inputStream)

        return ExifRotator.rotate(bitmap, exif)
    }

    companion object {
        /**
         * Read limit for mark, which bounds how far the bounds pass may read before reset stops
         * working.
         */
        private const val DECODE_BUFFER_SIZE = 1024 * 1024 // 1MB

        /**
         * Maps a full native landscape id to its short id and builds the server URI that Picasso
         * loads for native covers.
         */
        fun getCoverUri(item: LandscapeViewItem): String {
            val shortLandscapeId = NativeLandscapeIds.findShortId(item.landscapeId)
            return LandscapeServer.createNativeDalteDexDownloadUri(shortLandscapeId)
        }
    }
}
