/*
 * Keeps at most one master download task per URL so that clients can share it. Each call asserts
 * the platform thread. register replaces any earlier entry, and unregister removes whatever entry
 * has that URL.
 */
package rs.lib.mp.file

import core.Platform
import java.util.HashMap

object MasterTaskRegistry {
    private val tasksByUrl = HashMap<String, FileDownloadMasterTask>();

    fun getTask(url: String): FileDownloadMasterTask? {
        Platform.get().assertThread();
        return tasksByUrl.get(url);
    }

    fun unregister(task: FileDownloadMasterTask) {
        Platform.get().assertThread();
        val url = task.url;
        tasksByUrl.remove(url);
    }

    fun register(task: FileDownloadMasterTask) {
        Platform.get().assertThread();
        val url = task.url;
        tasksByUrl.put(url, task);
    }
}
