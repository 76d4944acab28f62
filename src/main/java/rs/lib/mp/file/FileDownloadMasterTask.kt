/*
 * Performs the download of one URL on behalf of every client sharing it. doInit registers the task
 * in MasterTaskRegistry under its url and finishes at once if the target file already exists in
 * dir or extraLoadDir. Otherwise it adds a child download task built by TaskFactory. doFinish
 * unregisters the task; when that child succeeded, it takes the child's result file and calls
 * onResultReady, which subclasses override to post-process. initFromClientTask must run before
 * start, because url and dir are lateinit.
 */
package rs.lib.mp.file

import core.DebugFlags
import core.Log
import core.Platform
import app.download.DownloadTask
import app.download.TaskFactory
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent

open class FileDownloadMasterTask: Task3() {
    companion object {
        /**
         * Used only when DebugFlags.enabled, to warn when a second master starts downloading a URL
         * that is still pending.
         */
        private val pendingTasksByUrl = HashMap<String, FileDownloadMasterTask>()
    }

	private var fileDownloadTask: DownloadTask? = null

	public var wasDownloaded = false
        private set
    public lateinit var url: String;
    public lateinit var dir: LocalFile;
    public var extraLoadDir: LocalFile? = null;
    private var manual = false;

    /**
     * Captured at construction so the debug warning can show where both conflicting tasks were
     * created.
     */
    private val createTrace = Exception()

    init {
        Platform.get().assertThread();
        userCanRetryAfterError = true;
    }

    public var resultFile: LocalFile? = null
        private set

    fun initFromClientTask(clientTask: FileDownloadClientTask) {
        this.url = clientTask.url;
        this.dir = clientTask.dir;
        name = "FileDownloadMasterTask, url=$url";
    }

    protected open fun tryUseExistingFile(): Boolean {
        val localResourceId = checkNotNull(RemoteUrlMapper.getLocalPath(this.url));
        val destFile = LocalFile(this.dir.getPath(), localResourceId);
        if (destFile.exists()) {
            this.resultFile = destFile;
            return true;
        }

        val extraDir = extraLoadDir;
        if (extraDir != null) {
            val extraFile = LocalFile(extraDir.getPath(), localResourceId);
            if (extraFile.exists()) {
                this.resultFile = extraFile;
                return true;
            }
        }

        return false;
    }

    open fun onResultReady() {

    }

    fun setManual(manual: Boolean) {
        this.manual = manual;
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e);

        MasterTaskRegistry.unregister(this);

		fileDownloadTask?.let { fileDownloadTask ->
			wasDownloaded = true;
            if (fileDownloadTask.isSuccess) {
                resultFile = checkNotNull(fileDownloadTask.resultFile);
                onResultReady();
            }
		}

        if (DebugFlags.enabled) {
            pendingTasksByUrl.remove(url);
        }
    }

    override fun doInit() {
        MasterTaskRegistry.register(this);

        // Registration comes before the early return, so the unregister in doFinish always has a
        // matching entry.
        if (this.tryUseExistingFile()) {
            done();
            return;
        }

        if (DebugFlags.enabled) {
            val url = this.url;
            val pendingTask = pendingTasksByUrl.get(url);
            if (pendingTask != null) {
                Log.warning("""
                        BETA. FileDownloadMasterTask.doStart(), file is already being downloaded
                        url=$url, createTrace...
                        ${Log.stackTraceOf(this.createTrace)}, pendingTask.createTrace...
                        ${Log.stackTraceOf(pendingTask.createTrace)}
                        """.trimIndent());
            }
            pendingTasksByUrl.put(url, this);
        }

        val task = TaskFactory.createFileDownload(this.url, this.dir.getPath());
        task.manual = this.manual;
        // The child inherits manual and the retry permission set in init.
        task.userCanRetryAfterError = this.userCanRetryAfterError;
        this.add(task);

        fileDownloadTask = task;
    }

    override fun toString(): String {
        var url = this.url;
        if (url.endsWith(".png") || url.endsWith(".jpg")) {
            url = url.substring(url.lastIndexOf("/") + 1);
        }
        return super.toString() + ", resource=$url";
    }

    fun interface Builder {
        fun create(): FileDownloadMasterTask
    }
}
