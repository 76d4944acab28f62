/*
 * Runs the share flow for the main fragment: a choice dialog offers a screenshot, a square
 * screenshot and, for picture landscapes, the landscape file or a link to it. A screenshot share
 * runs a composite task whose child tasks build forecast text and render a JPEG on the GL thread,
 * and may request a short dynamic link. The finish callback then joins their results into one send
 * chooser. The sharing flag, the cancelled flag and the progress dialog are shared by every path.
 * beginShare sets them before a task starts, and the finish callbacks or onError clear them.
 */
package app.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import build.BuildFlags
import core.AppContext
import app.log.Logger
import app.bitmap.BitmapUtils
import app.host3.Host
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import i18n.DateFormatter
import i18n.Localizer
import core.DebugFlags
import core.HostTask
import core.Log
import app.host.ActivityResultController
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import share.ShareIntents
import startup.AppInit
import time.TimeUtils
import units.TemperatureFormatter
import yo.host.worker.WorkerDispatchers
import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import java.io.File
import java.io.FileOutputStream

/**
 * Handles one screenshot share at a time for the given fragment, reading its scene, GL view and
 * activity-result controller.
 */
class ShareController(private val fragment: MainFragment) {
    /**
     * The last export task started, kept so that cancelling the progress dialog can cancel it; it
     * is assigned just after start().
     */
    private var task: Task2? = null
    /**
     * True from beginShare until a finish callback or onError clears it; while it is true, share()
     * ignores new requests. The landscape-file path never sets it.
     */
    private var sharing = false
    /**
     * Set on the main thread when the progress dialog is cancelled and reset by beginShare;
     * captureScreenshot checks it between rendering steps so it can give up early.
     */
    private var cancelled = false
    /**
     * Non-null only while the wait dialog is shown; showProgress returns early while it is set, so
     * at most one dialog exists at a time.
     */
    private var progressDialog: AlertDialog? = null
    private var destroyed = false
    // 1 = regular screenshot, 2 = square screenshot
    private var screenshotMode = 1

    /**
     * Finish handler for ExportLocationScreenshotTask. It ends the share quietly on cancel and
     * reports errors through onError. On success it builds the subject from the localized app
     * title plus the main location's name. The message is the forecast text, a newline, the
     * localized download label and a URL.
     */
    private val finishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as ExportLocationScreenshotTask
            // Cancelled from "Please wait...": that dialog is gone and the share has ended.
            if (task.isCancelled) {
                progressDialog = null
                sharing = false
                return
            }
            val error = task.error
            // Called on success too, because it is what dismisses the wait dialog and clears the
            // sharing flag; it only shows the toast when error is non-null.
            onError(error)
            if (error != null) {
                return
            }
            // A missing text, location or file URI throws here instead of sharing partial content.
            val text = task.textTask.text ?: throw IllegalStateException("Required value was null.")
            val locationInfo = fragment.win.sceneModel.location.mainInfo ?: throw IllegalStateException("Required value was null.")
            val subject = Localizer.localize("YoWindow Weather") + ": " + locationInfo.name
            // The store's free download URL is the default; it is replaced only when a short link
            // task exists and succeeded, so a skipped or failed link still lets the share go
            // ahead.
            var downloadUrl = StoreUtil.getShortDownloadFreeUrl()
            val shortLinkTask = task.shortLinkTask
            if (shortLinkTask != null && shortLinkTask.isSuccess) {
                downloadUrl = shortLinkTask.url ?: throw IllegalStateException("Required value was null.")
            }
            val message = text + "\n" + Localizer.localize("Download YoWindow Weather") + " " + downloadUrl
            val fileUri = task.fileTask.uri ?: throw IllegalStateException("Required value was null.")
            shareImage(fileUri, subject, message)
        }
    }

    /**
     * Composite task with two or three children. Its forecast text and screenshot file are always
     * present, and its short link only for some landscapes. finishListener reads their results
     * after the whole task finishes.
     */
    private inner class ExportLocationScreenshotTask(private val landscapeInfo: LandscapeInfo) : Task3() {
        var shortLinkTask: ShortLinkTask? = null
            private set
        val textTask: ForecastTextTask = ForecastTextTask()
        val fileTask: ExportScreenshotFileTask = ExportScreenshotFileTask()

        /**
         * The text and file tasks are added on every run. For every store except one, a short link
         * task is added, but only for remote or native landscape ids. Local landscapes get no
         * link, so shortLinkTask stays null.
         */
        override fun doInit() {
            add(textTask)
            add(fileTask)
            if (YoModel.store != Store.HUAWEI) {
                val id = landscapeInfo.id
                if (id == null) {
                    throw IllegalStateException("Required value was null.")
                }
                if (LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)) {
                    val shortLinkTask = ShortLinkTask(landscapeInfo)
                    add(shortLinkTask, true)
                    this.shortLinkTask = shortLinkTask
                }
            }
        }

        /**
         * Builds the share text on the GL thread, where it reads the scene's moment model, then
         * calls done() on the main thread. Cancellation is checked on both threads, so a cancelled
         * task never reaches done().
         */
        inner class ForecastTextTask : Task2() {
            var text: String? = null

            override fun doStart() {
                val win = fragment.win
                win.glThreadController.postRunnable(object : HostTask {
                    override fun run() {
                        if (this@ForecastTextTask.isCancelled) {
                            return
                        }
                        val model = win.sceneModel.momentModel
                        this@ForecastTextTask.text = formatForecast(model)
                        AppContext.instance.mainThreadController.runOrPost {
                            if (this@ForecastTextTask.isCancelled) {
                                return@runOrPost
                            }
                            this@ForecastTextTask.done()
                        }
                    }
                })
            }

            /**
             * Starts with the location title and leaves it unchanged for a live moment. Today and
             * tomorrow get their own forecast phrases. For other days a short label is built: if
             * the short day name is "Mon" and the day of month is 5, the label is "Mon 5". When
             * the forecast range covers the moment, that becomes "Monday (Mon 5)" inside the
             * forecast phrase. Otherwise ", Mon 5" is appended to the title.
             */
            private fun formatForecast(model: MomentModel): String {
                val moment = model.moment
                val location = model.location
                var string = location.requireInfo().formatTitle()
                if (!moment.isLive()) {
                    if (moment.isToday()) {
                        string = Localizer.format("Today in {0} (forecast)", string)
                    } else if (moment.isTomorrow()) {
                        string = Localizer.format("Tomorrow in {0} (forecast)", string)
                    } else {
                        val localTime = moment.localTime
                        val gmt = moment.gmt
                        val dayName = DateFormatter.shortDayNames()[TimeUtils.weekDayIndex(localTime)] + " " + TimeUtils.dayOfMonth(localTime)
                        val range = location.weather.forecast.gmtRange
                        if (range != null && range.contains(gmt)) {
                            // weekDayNumber is reduced by one to index the long day-name array,
                            // while the short-name lookup uses weekDayIndex directly.
                            val fullDayName = DateFormatter.longDayNames()[TimeUtils.weekDayNumber(localTime) - 1] + " (" + dayName + ")"
                            string = Localizer.format("Weather forecast for {0} in {1}", fullDayName, string)
                        } else {
                            string += ", " + dayName
                        }
                    }
                }
                // Weather is added only when the model has weather; the temperature and the sky
                // description are each included only when provided.
                val weather = model.weather
                if (weather.have) {
                    var weatherText = ""
                    val temperature = weather.temperature
                    if (temperature.isProvided()) {
                        weatherText += TemperatureFormatter.format("temperature", temperature.value, true)
                    }
                    val description = weather.sky.description
                    if (description.isProvided()) {
                        weatherText += ", " + WeatherUtil.formatDescription(weather)
                    }
                    // trimIndent drops the blank first and last lines and the common indent, so
                    // with weather text W the title becomes title + "\n" + W.
                    string += "\n\n                $weatherText\n                ".trimIndent()
                }
                return string
            }
        }
    }

    /**
     * Wraps a dynamic-link request for one landscape. The request is built in the constructor, so
     * a landscape without an id throws at construction. A Play Services Task listener added after
     * completion still runs, so the link can finish before doStart.
     */
    inner class ShortLinkTask(private val landscapeInfo: LandscapeInfo) : Task2() {
        private val landscapeId: String
        private val linkTask: Task<ShortDynamicLink>
        var url: String? = null

        init {
            val id = landscapeInfo.id
            if (id == null) {
                throw IllegalStateException("Required value was null.")
            }
            this.landscapeId = id
            this.linkTask = createShortLink(landscapeId)
        }

        override fun doStart() {
            // The listener is not bound to the activity, so it still runs after the activity
            // stops and the task always finishes.
            linkTask.addOnCompleteListener { foreign ->
                if (isCancelled) {
                    return@addOnCompleteListener
                }
                // A failed request ends the task with a generic localized error; on success the
                // short link's string form is stored for finishListener.
                val successful = foreign.isSuccessful
                if (!successful) {
                    this@ShortLinkTask.errorFinish(RsError("error", Localizer.localize("Error")))
                } else {
                    val result = foreign.result as ShortDynamicLink?
                    val url = result?.shortLink
                    if (DebugFlags.showPreviewLink) {
                        (foreign.result as ShortDynamicLink?)?.previewLink
                    }
                    this@ShortLinkTask.url = url.toString()
                    this@ShortLinkTask.done()
                }
            }
        }
    }

    /**
     * Captures the rendered scene on the GL thread, then writes it as a JPEG and turns it into a
     * shareable URI on the main thread. It is used by both the location share and shareScreenshot.
     */
    private inner class ExportScreenshotFileTask : Task2() {
        var uri: Uri? = null
            private set

        override fun doStart() {
            val win = fragment.win
            val threadController = win.glThreadController
            threadController.postRunnable(object : HostTask {
                override fun run() {
                    if (this@ExportScreenshotFileTask.isCancelled) {
                        return
                    }
                    val bitmap = captureScreenshot()
                    val mainThreadController = ThreadControllerRegistry.mainThreadController
                    mainThreadController.runOrPost {
                        if (this@ExportScreenshotFileTask.isCancelled) {
                            return@runOrPost
                        }
                        // captureScreenshot returns null only when the cancelled flag was set
                        // during capture.
                        if (bitmap == null) {
                            throw IllegalStateException("Required value was null.")
                        }
                        this@ExportScreenshotFileTask.saveScreenshotFile(bitmap)
                    }
                }
            })
        }

        /**
         * Writes to the external cache, or the internal cache when there is none. The file has a
         * fixed name, so each share replaces the previous file. A write failure is only logged,
         * and the URI is still produced for the file path.
         */
        private fun saveScreenshotFile(bitmap: Bitmap) {
            val context = fragment.requireContext()
            val externalCacheDir = context.externalCacheDir ?: context.cacheDir
            if (externalCacheDir == null) {
                throw IllegalStateException("Required value was null.")
            }
            // java.io.File joins the child to the parent even with the leading slash, so the file
            // lands inside the cache directory.
            val file = File(externalCacheDir, "/yowindow_screenshot.jpg")
            if (file.exists()) {
                file.delete()
            }
            try {
                writeJpeg(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (e: Exception) {
                Logger.error("file save error...\n$e")
            }
            // The bitmap is not used after writing, so its pixel memory is released here on either
            // outcome.
            bitmap.recycle()
            val fileProviderFile = File(file.absolutePath)
            var uri: Uri?
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(fileProviderFile)
            } else {
                uri = null
                try {
                    uri = FileProvider.getUriForFile(context, "yo.app.fileprovider", fileProviderFile)
                } catch (e: IllegalArgumentException) {
                    val s = String.format("file=%s,exists=%b,isFile=%b", fileProviderFile.absolutePath, fileProviderFile.exists(), fileProviderFile.isFile)
                    DebugFlags.logError("Unable to share screenshot", s)
                    this@ExportScreenshotFileTask.errorFinish(RsError("error", Localizer.localize("Error")))
                    return
                }
            }
            this@ExportScreenshotFileTask.uri = uri
            this@ExportScreenshotFileTask.done()
        }

        /**
         * The stream is closed in finally even if compress or flush throws; the exception itself
         * goes on to saveScreenshotFile's catch.
         */
        private fun writeJpeg(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, fileName: String) {
            val fos = FileOutputStream(fileName)
            try {
                bitmap.compress(format, quality, fos)
                fos.flush()
            } finally {
                fos.close()
            }
        }

    }

    /**
     * Ends the share on every outcome by dismissing the dialog and clearing sharing; only a
     * non-null error shows the short toast.
     */
    private fun onError(error: RsError?) {
        dismissDialog()
        sharing = false
        if (error != null) {
            Toast.makeText(fragment.activity, Localizer.localize("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun requireActivity(): Activity {
        return fragment.requireActivity()
    }

    private fun dismissDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Cancels the running task and sets the flag that captureScreenshot polls. The dialog is
     * already closing, so the finish callbacks only drop the reference.
     */
    private fun onCancelDialog(di: DialogInterface) {
        task?.cancel()
        cancelled = true
    }

    fun markDestroyed() {
        destroyed = true
    }

    /**
     * Must be called on the main thread, which checkThread enforces; a request made while a share
     * is running is logged and dropped.
     */
    fun share() {
        AppContext.instance.mainThreadController.checkThread()
        if (this.sharing) {
            Logger.info("Share requested while sharing, skipped")
        } else showShareMenu()
    }

    /**
     * Sends the JPEG URI with the subject and text through a chooser. The fragment is told before
     * the chooser opens. A listener on the activity result calls onAfterNativePopupClosed when the
     * result's first extra is true.
     */
    private fun shareImage(imageUri: Uri, subject: String, message: String) {
        val targetedShare = Intent(Intent.ACTION_SEND)
        targetedShare.type = "image/jpeg"
        targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject)
        targetedShare.putExtra(Intent.EXTRA_STREAM, imageUri)
        targetedShare.putExtra(Intent.EXTRA_TEXT, message)
        val intentList = ArrayList<Intent>()
        val chooserIntent = Intent.createChooser(targetedShare, Localizer.localize("Share"))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
        Log.info("openSharingScreenshotIntent(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        fragment.activityResultController.resultEvent.addListener(object : ObjectEventListener<Any?> {
            override fun onEvent(e: Any?) {
                val result = e as ActivityResultController.ActivityResult
                val extras = result.extras
                val isOpen = extras[0] as Boolean
                if (isOpen) {
                    fragment.onAfterNativePopupClosed()
                }
            }
        })
        fragment.activityResultController.startFromFragment(fragment, chooserIntent)
    }

    /**
     * The dialog is cancelable, so back or an outside tap goes through cancelListener to
     * onCancelDialog.
     */
    private fun showProgress () {
        if (progressDialog != null) return
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(Localizer.localize("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Property initializers run at construction, so this listener already exists when showProgress
     * first uses it.
     */
    private val cancelListener = DialogInterface.OnCancelListener(
        ::onCancelDialog
    )

    /**
     * ids and labels are kept in parallel so a dialog index maps straight to an option id.
     * "square" is inserted at index 0 and "file" is appended. In portrait with square mode and a
     * picture landscape, the order is square, screenshot, file.
     */
    private fun showShareMenu() {
        val ids = mutableListOf<String>()
        val labels = mutableListOf<String>()
        ids.add("screenshot")
        labels.add(Localizer.localize("Screenshot"))
        val orientation = fragment.resources.configuration.orientation
        if (BuildFlags.isSquareModeEnabled() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            ids.add(0, "square")
            labels.add(0,Localizer.localize("Square"))
        }

        val landscapeInfo = fragment.win.glView.landscapeHost.landscape.requiredInfo

        if (landscapeInfo.manifest.type == "picture") {
            ids.add("file")
            labels.add(Localizer.localize("Landscape file"))
        }

        val id = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
        // Locality and orientation are captured when the menu opens and passed to the click
        // handler.
        val isLocal = LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(Localizer.localize("Share"))
        builder.setItems(labels.toTypedArray<CharSequence>()) { dialog: DialogInterface?, index: Int ->
            onShareOptionSelected(ids, isLocal, landscapeInfo, orientation, dialog, index)
        }
        builder.show()
    }

    /**
     * "file" shares a local landscape through LandscapeSharingTask behind the wait dialog, and any
     * other landscape as a link. "square" uses mode 2 only if square mode is still enabled and the
     * captured orientation was portrait. "screenshot" always uses mode 1.
     */
    private fun onShareOptionSelected(ids: List<String>, isLocal: Boolean, info: LandscapeInfo, orientation: Int, dialog: DialogInterface?, index: Int) {
        val id = ids[index]
        if ("file" == id) {
            if (isLocal) {
                showProgress()
                val task = createFileTask(info)
                // The dialog is dismissed on every finish; the picture intent is sent only when
                // the task produced one.
                task.onFinishSignal.listen {
                    this@ShareController.dismissDialog()
                    val intent = task.resultIntent
                    if (intent != null) {
                        this@ShareController.sendPictureIntent(intent)
                    }
                }
                task.start()
            } else {
                this.shareLandscapeLink(info)
            }
        } else if ("square" == id) {
            screenshotMode = 1
            if (BuildFlags.isSquareModeEnabled() && orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenshotMode = 2
            }
            this.startExportTask()
        } else if ("screenshot" == id) {
            screenshotMode = 1
            this.startExportTask()
        }
    }

    /**
     * Sets the share flags and shows the dialog before starting. The landscape comes from the
     * selected location's resolved id, not from the one in the GL view. The call throws if that id
     * is not in the landscape collection.
     */
    fun startExportTask() {
        beginShare()
        val locationManager = Host.model.locationManager
        val locationId = locationManager.selectedId
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
            ?: throw IllegalStateException("Required value was null.")
        val task = ExportLocationScreenshotTask(info)
        task.onFinishCallback = this.finishListener
        task.start()
        this.task = task
    }

    /**
     * Shares only a screenshot with the subject and message supplied by the caller: no forecast
     * text and no short link. Cancel and error handling match finishListener.
     */
    fun shareScreenshot(subject: String, message: String) {
        val task = ExportScreenshotFileTask()
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val task = event.task as ExportScreenshotFileTask
                // Cancelled from "Please wait...": that dialog is gone and the share has ended.
                if (task.isCancelled) {
                    progressDialog = null
                    sharing = false
                    return
                }
                val error = task.error
                onError(error)
                if (error != null) {
                    return
                }
                val uri = task.uri ?: throw IllegalStateException("Required value was null.")
                shareImage(uri, subject, message)
            }
        }
        beginShare()
        task.start()
        this.task = task
    }

    /**
     * Must run before a task starts so that share() blocks re-entry and a cancel can reach the
     * task.
     */
    private fun beginShare() {
        sharing = true
        cancelled = false
        showProgress()
    }

    /**
     * Runs on the GL thread. It switches the display to the screenshot mode, validates it, draws
     * one frame and then resets the display to 0. Pixels are then read from the origin. In square
     * mode the height equals the width, so a 1080×1920 renderer yields 1080×1080. It returns null
     * if the cancelled flag is seen after drawing or reading.
     */
    private fun captureScreenshot(): Bitmap? {
        val director = fragment.hostController.glView2
        val display = director.screen
        val renderer = director.surfaceView.renderer
        display.setTime(this.screenshotMode)
        display.validate()
        renderer.onDrawFrame(null)
        display.setTime(0)
        if (cancelled) return null
        val rect = renderer
        val width = rect.width
        val height = if (this.screenshotMode == 2) width else rect.height
        val bitmap = BitmapUtils.readPixels(0, 0, width, height)
        if (cancelled) return null
        // Marks the bitmap opaque before it is compressed to JPEG.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * Accepts only picture landscapes with an id that does not start with "http", and throws
     * otherwise. It then launches the given intent with the same popup-closed listener as
     * shareImage.
     */
    private fun sendPictureIntent(intent: Intent) {
        AppInit.ensureInitialized()
        val landscapeInfo = fragment.win.glView.landscapeHost.landscape.requiredInfo
        if (landscapeInfo.manifest.type != "picture") {
            throw IllegalStateException("Not a picture")
        }
        val id = landscapeInfo.id
        if (id == null) {
            throw IllegalStateException("Required value was null.")
        }
        if (id.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }
        fragment.activityResultController.resultEvent.addListener(object : ObjectEventListener<Any?> {
            override fun onEvent(e: Any?) {
                val result = e as ActivityResultController.ActivityResult
                val extras = result.extras
                val isOpen = extras[0] as Boolean
                if (isOpen) {
                    fragment.onAfterNativePopupClosed()
                }
            }
        })
        fragment.activityResultController.startFromFragment(fragment, intent)
    }

    /**
     * Shares a plain-text and an HTML body, each with a download link and the landscape file URL.
     * The URL is the landscape server base, the short id and "/landscape.yla". The subject is the
     * app title and "Landscape", plus " | name" when the manifest has a name.
     */
    private fun shareLandscapeLink(info: LandscapeInfo) {
        AppInit.ensureInitialized()
        var subject = Localizer.localize("YoWindow Weather") + " | " + Localizer.localize("Landscape")
        val name = info.manifest.name
        if (name != null) {
            subject += " | " + name
        }
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        val shortId = LandscapeServer.getShortId(id)
        val url = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId + "/landscape.yla"
        val text = Localizer.localize("YoWindow Weather app required to open the landscape.") + "\n" + Localizer.localize("Download YoWindow Weather") + " https://share.example/download\n" + Localizer.localize("Landscape file") + " " + url + "\n        \n"
        val html = "\n            ${Localizer.localize("YoWindow Weather app required to open the landscape.")}\n            <br/><a href=\"https://share.example/download\">${Localizer.localize("Download YoWindow Weather")}</a>\n            <br/>\n            <br/><a href=\"$url\">${Localizer.localize("Landscape file")}</a>\n            ".trimIndent()
        val title = Localizer.localize("Share")
        val shareIntent = Intent()
        shareIntent.setAction(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        shareIntent.setType("text/plain")
        // The existing flags are kept and NEW_TASK is added to them.
        shareIntent.setFlags(shareIntent.flags or Intent.FLAG_ACTIVITY_NEW_TASK)
        fragment.activityResultController.resultEvent.addListener(object : ObjectEventListener<Any?> {
            override fun onEvent(e: Any?) {
                val result = e as ActivityResultController.ActivityResult
                val extras = result.extras
                val isOpen = extras[0] as Boolean
                if (isOpen) {
                    fragment.onAfterNativePopupClosed()
                }
            }
        })
        val intent = Intent.createChooser(shareIntent, title)
        fragment.activityResultController.startFromFragment(fragment, intent)
    }

    companion object {
        /**
         * Builds the file URI through the same FileProvider authority used for screenshots and
         * wraps it in a share intent.
         */
        fun createFileIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            val uri = ShareIntents.createUri(context, landscapeInfo, "yo.app.fileprovider")
            val intent = ShareIntents.toIntent(uri)
            return intent
        }

        /**
         * Runs on the main scope. The completion listener runs on the worker executor and signals
         * the channel, and the coroutine suspends on receive until then. Reading the result of a
         * failed Play Services Task throws, so a failure is logged and the Deferred yields null.
         */
        fun loadShortLinkAsync(landscapeId: String): Deferred<Uri?> {
            return MainScope().async {
                val channel = Channel<Unit>()
                val task = createShortLink(landscapeId)
                // Resumes the coroutine once the link request completes
                task.addOnCompleteListener(WorkerDispatchers.executor) {
                    channel.trySend(Unit)
                }
                channel.receive()
                var uri: Uri? = null
                try {
                    uri = task.result.shortLink
                } catch (e: Exception) {
                    Logger.exception(e)
                }
                uri
            }
        }

        /**
         * Native ids are mapped to their short id under the landscape server base URL; any other
         * id is used as the deep link as it is. The link gets the share domain prefix, Android and
         * iOS parameters and a short suffix.
         */
        fun createShortLink(landscapeId: String): Task<ShortDynamicLink> {
            var link = landscapeId
            if (LandscapeInfo.isNative(landscapeId)) {
                val shortId = NativeLandscapeIds.findShortId(landscapeId)
                link = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId
            }
            val task = FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(link))
                    .setDomainUriPrefix("https://share.example")
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder().setMinimumVersion(844).build())
                    .setIosParameters(DynamicLink.IosParameters.Builder("com.example.weatherapp.ios.free").build())
                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
            return task
        }

        fun createFileTask(landscapeInfo: LandscapeInfo): LandscapeSharingTask {
            return LandscapeSharingTask(landscapeInfo)
        }
    }
}
