/*
 * Loads remote config in sequence: first the bundled defaults XML, then, only if a download is
 * required, a download wrapped in a timeout task. The remote service is enabled only when
 * DebugFlags.isDebug is set.
 */
package yo.lib.mp.model

import xml.XmlLocator
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import core.DebugFlags
import core.Log

class RemoteConfigLoadTask(private val defaultsXmlLocator: XmlLocator) : Task3() {

    override fun doInit() {
        val service = YoModel.remoteConfig.service
        service.setEnabled(DebugFlags.isDebug)

        add(service.loadXml(defaultsXmlLocator), true, "successive")
        if (!YoModel.remoteConfig.isDownloadRequired) {
            return
        }

        val downloadTask = YoModel.remoteConfig.createDownloadTask()
        // A zero timeout is used once a download has already happened; a first download gets 3000,
        // and only then is the finish callback attached.
        val timeout = if(YoModel.remoteConfig.wasDownloaded) 0L else 3000L
        val task = TimeoutTask(timeout, downloadTask)
        if (timeout != 0L) {
            task.onFinishCallback = object: Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    if (task.completed) {
                        Log.w("RemoteConfigDownloadTask timeout")
                    }
                }
            }
        }

        add(task, true, "successive")
    }
}
