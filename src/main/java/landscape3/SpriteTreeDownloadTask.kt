/*
 * Downloads one zipped sprite tree file for a landscape and loads it into this texture's binding.
 * doInit adds a TargetTask on the platform thread controller whose factory builds a LoadTask.
 * LoadTask may first wait on a FilePurgeManager timeout, then runs a LandscapeDownloadTask for the
 * png and bin files and dispatches onDownloaded. After that it runs a SpriteTreeDiskLoadTask on
 * the renderer's thread, and on success copies its binding here. doRetry replaces the main-thread
 * task, while in debug builds a shared map keyed by zip URL reports two tasks loading the same
 * file at once.
 */
package landscape3

import app.services.CrashlyticsFacade
import rs.lib.mp.RsError
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.ServerConfig
import rs.lib.mp.pixi.RenderableTexture
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskFactory
import core.DebugFlags
import core.Log
import core.Platform

class SpriteTreeDownloadTask(
    private val landscape: Landscape,
    private val fileName: String,
    private val fileIndex: Int,
    private val dirUrl: String,
    dirPath: String
) : RenderableTexture(landscape.renderer) {
    /**
     * Dispatched each time a LoadTask starts, including the LoadTask built by a retry.
     */
    @JvmField
    var onChange = MotionSignal<Any?>()

    /**
     * Dispatched once the tree's files are downloaded, before they are read from disk.
     */
    val onDownloaded = MotionSignal<Any?>()
    /**
     * Zero means the zip URL gets no query suffix.
     */
    private var urlQueryVersion = 0
    private var mainThreadTask: TargetTask? = null

    // Built on first use, so the query version must be set before that
    private var zipUrl: String? = null

    /**
     * Passed to SpriteTreeDiskLoadTask when the downloaded files are read.
     */
    var fileVersion = 2
    private val directory: LocalFile
    private var fallbackDirectory: LocalFile? = null

    /**
     * In debug builds this holds a stack captured at creation and again in doInit, so a duplicate
     * report can show where the earlier task came from.
     */
    private var creationError: RuntimeException? = null
    private var stageName: String? = null

    init {
        val serverConfig = ServerConfig
        // The constructor has to run on the renderer's thread, as the threadController check
        // enforces.
        renderer.threadController.checkThread()
        directory = LocalFile(serverConfig.rootDir, dirPath)
        serverConfig.extraDir?.let {
            fallbackDirectory = LocalFile(it, dirPath)
        }

        if (DebugFlags.DEBUG) {
            creationError = RuntimeException()
            stageName = checkNotNull(renderer.stage).name
        }

        // Enables the retry path, which ends in doRetry.
        userCanRetryAfterError = true
    }

    /**
     * The URL is built once and cached. For example, fileName "tree", fileIndex 3 and query
     * version 5 give "<dirUrl>/tree_3.zip?5", and version 0 gives "<dirUrl>/tree_3.zip". A version
     * set after the first call is ignored.
     */
    private fun getZipUrl(): String {
        if (zipUrl == null) {
            zipUrl = "$dirUrl/${fileName}_$fileIndex.zip"
            val urlQueryVersion = this.urlQueryVersion
            if (urlQueryVersion != 0) zipUrl += "?${urlQueryVersion}"
        }
        return zipUrl!!
    }

    fun getFileName(): String {
        return fileName
    }

    fun setUrlQueryVersion(version: Int) {
        urlQueryVersion = version
    }

    /**
     * Cancelling this task also cancels a still running main-thread task. The reference is then
     * cleared, so a later doRetry passes its check.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.DEBUG) {
            pendingTasks.remove(getZipUrl())
        }
        if (isCancelled) {
            val mainThreadTask = mainThreadTask
            if (mainThreadTask != null && mainThreadTask.isRunning) {
                Log.i("Before mainThreadTask.cancel()")
                mainThreadTask.cancel()
            }
        }
        mainThreadTask = null
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), ${getZipUrl()}"
        val stage = checkNotNull(renderer.stage)
        if (DebugFlags.DEBUG) {
            creationError = RuntimeException()
            stageName = stage.name
            // Another pending task for the same URL whose renderer has the same hash is recorded
            // as a non-fatal exception with diagnostic keys. Loading still proceeds, and the map
            // entry is overwritten with this task.
            val existing = pendingTasks[getZipUrl()]
            if (existing != null && existing.renderer.hashCode() == renderer.hashCode()) {
                val reporter = CrashlyticsFacade
                reporter.setString("stageName", stageName)
                reporter.setString("zipUrl", getZipUrl())
                reporter.setBoolean("pending.finished", existing.isFinished)
                reporter.setBoolean("pending.cancelled()", existing.isCancelled)
                reporter.setString("pending.error", "" + existing.error)
                reporter.setInt("renderer.hash", renderer.hashCode())
                reporter.setInt("pending.renderer.hash", existing.renderer.hashCode())
                if (existing.creationError != null) {
                    reporter.setString("pending.stack", Log.formatStackTrace(existing.creationError!!, true))
                }
                reporter.recordException(
                    IllegalStateException(
                        "BETA SpriteTreeDownloadTask launched for the same file in parallel"
                    )
                )
            }
            pendingTasks[getZipUrl()] = this
        }
        val mainTask = TargetTask(Platform.getThreadController(), MainThreadTaskFactory())
        mainTask.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=${getZipUrl()}"
        mainTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A main-thread task that was cancelled on its own cancels this outer task too, so
                // the two do not drift apart.
                if (!isCancelled && mainTask.isCancelled) {
                    cancel()
                }
            }
        }
        add(mainTask)
        mainThreadTask = mainTask
    }

    override fun doRetry(manual: Boolean) {
        // The error is cleared and a fresh main-thread task is built, carrying the manual flag
        // down to LandscapeDownloadTask. The check throws if the previous main-thread task is
        // still running.
        error = null
        val mt = mainThreadTask
        check(mt == null || !mt.isRunning) { "mainThreadTask is running." }
        val factory = MainThreadTaskFactory()
        factory.setManual(manual)
        val task = TargetTask(Platform.getThreadController(), factory)
        task.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=${getZipUrl()}"
        add(task)
        mainThreadTask = task
    }

    fun getLandscape(): Landscape {
        return landscape
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=${getZipUrl()}"
    }

    private inner class MainThreadTaskFactory : TaskFactory {
        /**
         * False for the first attempt; only doRetry sets it.
         */
        private var manual = false
        fun setManual(value: Boolean) {
            manual = value
        }

        override fun build(): Task2 {
            return LoadTask(manual)
        }
    }

    private inner class LoadTask(
        private val manual: Boolean,
    ) : Task3() {
        /**
         * Set once the download has succeeded; doFinish reads its target to get the binding.
         */
        private var diskLoadTask: TargetTask? = null

        private fun addDiskLoadTask() {
            val filePurgeManager = FilePurgeManager
            // Despite its name, this method adds the download of "<fileName>.png" and
            // "<fileName>.bin"; the disk read is scheduled later from finishCallback.
            filePurgeManager.watch(this)
            val task = LandscapeDownloadTask(landscape, fileName, fileIndex)
            task.setFileNames(arrayListOf("$fileName.png", "$fileName.bin"))
            task.setManual(manual)
            task.onFinishCallback = finishCallback
            add(task)
        }

        private fun startLoad() {
            addDiskLoadTask()
        }

        private fun createLoadTask(): Task2? {
            val filePurgeManager = FilePurgeManager
            // Returns null when FilePurgeManager has no timeout, and doInit then starts the
            // download at once. Otherwise the download starts when the timeout task finishes.
            val timeoutTask = filePurgeManager.createTimeout() ?: return null
            timeoutTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    startLoad()
                }
            }
            return timeoutTask
        }

        private val finishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val downloadTask = event.task as LandscapeDownloadTask

                // A failed download schedules nothing more, so diskLoadTask stays null.
                if (!downloadTask.isSuccess) {
                    return
                }
                onDownloaded.dispatch(null)

                // When the renderer reports it has started, the task ends with an error instead of
                // reading the files from disk.
                if (renderer.isStarted) {
                    errorFinish(RsError("error", "Error"))
                    return
                }

                val threadController = renderer.threadController
                // The disk read runs on the renderer's thread, from the path
                // "<targetDir>/<dirName>", and takes this texture's isReady flag.
                val diskLoadTask2 = TargetTask(threadController, object : TaskFactory {
                    override fun build(): Task2 {
                        val lt = SpriteTreeDiskLoadTask(
                            renderer, downloadTask.getTargetDir().getPath() + "/" + downloadTask.getDirName(), fileVersion)
                        lt.isReady = this@SpriteTreeDownloadTask.isReady
                        return lt
                    }
                })
                add(diskLoadTask2)
                diskLoadTask = diskLoadTask2
            }
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            // On success the binding is copied from the disk load task. A null binding in that
            // case is recorded as a non-fatal exception with the loader's state.
            if (isSuccess) {
                val diskLoadTask2 = diskLoadTask ?: throw IllegalStateException("Required value was null.")
                val diskLoadTask = diskLoadTask2.target as SpriteTreeDiskLoadTask
                binding = diskLoadTask.binding
                if (binding == null) {
                    val reporter = CrashlyticsFacade
                    reporter.setString("diskLoadTask.error", diskLoadTask.error?.toString())
                    reporter.setBoolean("diskLoadTask.isSuccess", diskLoadTask.isSuccess)
                    reporter.setBoolean("diskLoadTask.isStarted", diskLoadTask.isStarted)
                    reporter.recordException(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            // Cleared so a LoadTask built by a retry does not see a stale reference.
            diskLoadTask = null
        }

        override fun doInit() {
            name = "LoadTask(), fileName=$fileName"
            val loadTask = createLoadTask()
            if (loadTask != null) {
                add(loadTask)
                return
            }
            addDiskLoadTask()
        }

        override fun doStart() {
            super.doStart()
            onChange.dispatch(null)
        }
    }

    companion object {
        /**
         * Shared by all instances and filled only in debug builds. It maps a zip URL to the task
         * currently loading it, and doFinish removes the entry.
         */
        private val pendingTasks = HashMap<String, SpriteTreeDownloadTask>()
    }
}
