/*
 * Defers a file purge until watched downloads stop. Tasks passed to watch become children of
 * watcher. schedulePurge keeps only the newest purge task and cancels any earlier one. The purge
 * starts at once when watcher is idle, or otherwise when watcher finishes. onPurgeFinished clears
 * the slot, and createTimeout builds a TimeoutTask tied to the pending purge whose result signal
 * reports a timeout.
 */
package rs.lib.mp.file

import core.DebugFlags
import core.Log
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task3
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import app.services.CrashlyticsFacade

/**
 * Runs the file purge task once the watched tasks are no longer running.
 */
object FilePurgeManager {
    public val watcher = Task3().also { it.isWatcher = true };
    private var purgeTask: Task2? = null;

    private fun runPurge() {
        Log.info("FilePurgeManager.purge()");
        val purgeTask = checkNotNull(this.purgeTask);
        // A purge task can run only once, so it must be neither running nor finished.
        if (purgeTask.isRunning) {
            throw IllegalStateException("purge task running");
        }
        if (purgeTask.isFinished) {
            throw IllegalStateException("purge task finished");
        }
        purgeTask.onFinishSignal.add(this::onPurgeFinished);
        purgeTask.start();
    }

    private fun onPurgeFinished(e: TaskEvent) {
        Log.info("FilePurgeManager, purge finished");
        purgeTask = null;
    }

    private fun cancelAndRunPurge(purgeTask: Task2, e: TaskEvent) {
        // Reached from a listener of an earlier schedulePurge call whose task has since been
        // replaced.
        if (purgeTask !== this.purgeTask) {
            purgeTask.cancel();
            return;
        }
        runPurge();
    }

    fun createTimeout(): TimeoutTask? {
        val purgeTask = this.purgeTask;
        // Null when no purge is scheduled, so callers add no timeout.
        if (purgeTask == null) {
            return null;
        }
        val result = TimeoutTask(5000L, purgeTask);
        result.skipIfIdle = true;
        result.resultSignal.add(PurgeTimeoutListener());
        return result;
    }

    fun watch(task: Task2) {
        // Only running tasks may be watched; anything else is logged and rejected.
        if (!task.isRunning) {
            CrashlyticsFacade.logWarning("task", task.toString());
            throw IllegalStateException("Task is not running");
        }
        watcher.add(task);
    }

    fun schedulePurge(purgeTask: Task2) {
        this.purgeTask?.cancel();
        this.purgeTask = purgeTask;

        if (!watcher.isRunning) {
            this.runPurge();
        } else {
            // Each call adds another listener; a listener whose task was replaced cancels it, and
            // only the listener of the current purgeTask runs it.
            watcher.onFinishSignal.once({ e: TaskEvent -> cancelAndRunPurge(purgeTask, e) });
        }
    }

    class PurgeTimeoutListener: ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            val error = IllegalStateException("File purge timeout");
            if (DebugFlags.enabled) {
                throw error;
            }
            CrashlyticsFacade.logException(error);
        }
    }
}
