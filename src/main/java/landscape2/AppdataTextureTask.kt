/*
 * Loads a texture whose image comes from a server-side appdata file, with the user allowed to
 * retry after an error. Each start or retry builds a fresh load task, which first runs, on the
 * platform thread controller, an optional file-purge timeout and then the file download, one after
 * the other. When the download succeeds, its local file path is kept, and a bitmap load task for
 * that path is added to the same load task and fills the existing texture. Once the bitmap loads,
 * the texture gets a factory that can rebuild this task with the same server path, version and
 * quality.
 */
package landscape2

import core.Log
import core.Platform
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.pixi.BitmapTextureTaskFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(private val renderer: MpPixiRenderer, private val serverPath: String, private val version: Long) : TextureTask() {
    /**
     * The load task in progress: set by startLoadTask, cleared when it finishes or on cancel; null
     * means nothing is loading.
     */
    private var loadTask: Task3? = null
    /**
     * Local path of the downloaded file, set only by a successful download; it is read when the
     * bitmap task is built.
     */
    private lateinit var bitmapPath: String

    init {
        userCanRetryAfterError = true
    }

    private fun createBitmapTask() {
        // Loads into this task's own texture rather than a new one, so holders of the texture see
        // the result.
        val task: MpBitmapTextureLoadTask = BitmapTextureTaskFactory.createTask(renderer, bitmapPath, texture)
        task.setQuality(this.quality)
        task.onFinishCallbackFun = {
            onBitmapLoaded(this, it)
        }
        // Added to the still-running load task, so the load task finishes only after the bitmap
        // has loaded; this throws if the load task was cleared first.
        checkNotNull(loadTask).add(task)
    }

    private fun applyDownloadedFile(task: FileDownloadClientTask) {
        val file = task.resultFile
        bitmapPath = checkNotNull(file).path

    }

    private fun createDownloadTask(): FileDownloadClientTask {
        val task = AppdataFileDownloadTask(this.serverPath, this.version)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled or failed download leaves bitmapPath unset; the failure shows up as
                // the main task not succeeding.
                if (task.isCancelled) return
                val e = task.error
                if (e != null) {
                    return
                }
                this@AppdataTextureTask.applyDownloadedFile(task)
            }
        }

        return task
    }

    private fun startLoadTask() {
        val loadTask = Task3()
        this.loadTask = loadTask
        loadTask.name = "AppdataTextureDownloadTask.loadTask"
        loadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Cleared first, so a later cancel or retry does not touch a load task that has
                // already finished.
                this@AppdataTextureTask.loadTask = null
                val error = loadTask.error
                Log.i("loadTask.error=${loadTask.error}, serverPath=${this@AppdataTextureTask.serverPath}, isCancelled=${loadTask.isCancelled}")
                if (loadTask.isCancelled) return
                if (error != null) {
                    // Only errors are reported here; a load task that succeeded has already handed
                    // the texture over through onBitmapLoaded.
                    errorFinish(error)
                }
            }

        }
        // Runs the optional purge task first, then the file download
        val mainTask = TargetTask(Platform.getThreadController(), object : TaskBuilder {
            override fun build(): Task2 {
                val task = Task3()
                task.name = "AppdataTextureDownloadTask.c"
                val purgeTask = FilePurgeManager.createTimeout()
                if (purgeTask != null) {
                    // The purge, when present, runs before the download, not alongside it.
                    task.add(purgeTask, false, "successive")
                }
                val downloadTask = createDownloadTask()
                task.add(downloadTask, false, "successive")
                return task
            }
        })
        mainTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                Log.i("mainTask.onFinishCallback(), mainTask.isSuccess=${mainTask.isSuccess}, mainTask.isCancelled=${mainTask.isCancelled}")
                // A failed or cancelled download or purge stops here, so no bitmap task is created
                // without a path.
                if(!mainTask.isSuccess) return
                createBitmapTask()
            }
        }
        loadTask.add(mainTask)
        // Attached as a child of this task before it starts, so this task tracks its progress.
        this.add(loadTask)
        loadTask.start()
    }

    /**
     * Cancels only a load task that is still running; the reference is dropped either way.
     */
    protected override fun doCancel() {
        val loadTask = this.loadTask
        if (loadTask != null) {
            if (loadTask.isRunning) {
                loadTask.cancel()
            }
            this.loadTask = null
        }
    }

    override fun doInit() {
        startLoadTask()
    }

    override fun doRetry(stop: Boolean) {
        // A retry repeats the whole purge, download and bitmap sequence with a new load task.
        startLoadTask()
    }

    companion object {
        private fun onBitmapLoaded(owner: AppdataTextureTask, event: TaskEvent) {
            val task = event.task as MpBitmapTextureLoadTask
            Log.i("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
            if (task.isSuccess) {
                val texture = task.requireTexture()
                // Lets the texture be reloaded later through the cloner, with the same renderer,
                // server path, version and quality.
                texture.textureSource = AppdataTextureTaskCloner(texture, owner.renderer, owner.serverPath, owner.version, owner.quality)
                owner.texture = texture
            }
        }
    }

    /**
     * The value passed as layer is the original task's quality, and create restores it through
     * setQuality.
     */
    class AppdataTextureTaskCloner(private val texture: MpTexture, private var renderer: MpPixiRenderer, private val serverPath: String, private val version: Long, private val layer: Int) : TextureTask.TextureTaskFactory() {
        public override fun create(): TextureTask {
            val task = AppdataTextureTask(this.renderer, this.serverPath, this.version)
            task.texture = this.texture
            task.setQuality(this.layer)
            return task
        }
    }
}
