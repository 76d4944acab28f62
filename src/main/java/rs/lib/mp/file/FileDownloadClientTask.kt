/*
 * Connects a caller to a shared download of one URL. doStart maps the URL to a local path under
 * dir. It then reuses the master task registered for that URL, or builds one through builder and
 * initialises it from this client. The client subscribes to the master's progress, error and
 * finish signals and mirrors the outcome as cancelled, failed, or done with resultFile. doFinish
 * removes those listeners, so several clients can share one master and a finished client gets no
 * further callbacks.
 */
package rs.lib.mp.file

import core.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

public open class FileDownloadClientTask(@JvmField val url: String, @JvmField val dir: LocalFile): Task2() {
    /**
     * Set in doStart and null before then; the progress and finish handlers require it to be set.
     */
    public var masterTask: FileDownloadMasterTask? = null;
    @JvmField
    public var manual = false;
    public var localUrl: String? = null
        private set
    public var resultFile: LocalFile? = null;
    @JvmField
    public var extraLoadDir: LocalFile? = null;
    public var wasDownloaded = false;
    /**
     * Used only when no master is registered for the URL; replace it before start to supply a
     * subclass, as ZipDownloadTask does.
     */
    public var builder: FileDownloadMasterTask.Builder = FileDownloadMasterTask.Builder {
        this.createMasterTask()
    }

	private fun createMasterTask(): FileDownloadMasterTask {
		return FileDownloadMasterTask()
	}

    init {
        Platform.get().assertThread();
    }

    private val onMasterProgress = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val masterTask = checkNotNull(this@FileDownloadClientTask.masterTask);
            this@FileDownloadClientTask.progress(masterTask.units, masterTask.totalUnits);
        }
    };

    private val onMasterError = { e: TaskEvent ->
        this.handleMasterError(e);
    };

    private val onMasterFinish = { e: TaskEvent ->
        this.handleMasterFinish(e);
    };

    private fun handleMasterError(e: TaskEvent) {
        this.retranslateOnError(e);
    }

    private fun handleMasterFinish(e: TaskEvent) {
        val masterTask = checkNotNull(masterTask);
        // Copied before the outcome checks, so it is kept even when the client ends cancelled or
        // with an error.
        this.wasDownloaded = masterTask.wasDownloaded;
        if (masterTask.isCancelled) {
            this.cancel();
            return;
        }
        val masterError = masterTask.error;
        if (masterError != null) {
            this.errorFinish(masterError);
            return;
        }
        this.resultFile = masterTask.resultFile;
        this.done();
    }

    override fun doFinish(e: TaskEvent) {
        masterTask?.let { masterTask ->
            masterTask.onProgressSignal.remove(onMasterProgress);
            masterTask.onErrorSignal.remove(onMasterError);
            masterTask.onFinishSignal.remove(onMasterFinish);
        }
    }

    override fun doStart() {
        Platform.get().assertThread();

        val localResourceId = checkNotNull(RemoteUrlMapper.getLocalPath(this.url));
        this.localUrl = "file://" + LocalFile(this.dir.getPath(), localResourceId).getPath();

        var masterTask = MasterTaskRegistry.getTask(this.url);
        this.masterTask = masterTask;
        if (masterTask == null) {
            masterTask = this.builder.create();
            // Only a newly built master takes extraLoadDir and manual from this client; a reused
            // master keeps the values of the client that created it.
            masterTask.initFromClientTask(this);
            masterTask.extraLoadDir = this.extraLoadDir;
            this.masterTask = masterTask;
            masterTask.setManual(this.manual);
        } else {
            if (masterTask.error != null) {
                val errorEvent = masterTask.errorEvent;
                if (errorEvent != null) {
                    this.retranslateOnError(errorEvent);
                } else {
                    throw IllegalStateException("errorEvent is null, error=${this.error}, task=$masterTask");
                }
            } else if (masterTask.isFinished) {
                throw IllegalStateException("masterTask is finished, url=${masterTask.url}");
            }
        }

        // Two clients of one URL must agree on dir, because the master resolves its file under its
        // own dir.
        if (masterTask.dir.getPath() != this.dir.getPath()) {
            throw IllegalStateException("cache paths mismatch, uri=${this.url}, dir=${this.dir}, masterTask.dir=${masterTask.dir}");
        }

        masterTask.onProgressSignal.add(onMasterProgress);
        masterTask.onErrorSignal.add(onMasterError);
        masterTask.onFinishSignal.add(onMasterFinish);

        // A reused master may already be running for another client, so it is not started again.
        if (!masterTask.isRunning) {
            masterTask.start();
        }
    }
}
