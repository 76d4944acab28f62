/*
 * Deletes one landscape's local cache directory as a task on the platform main scope, finding the
 * directory from the short id parsed out of the landscape id.
 */
package landscape3

import app.services.CrashlyticsFacade
import core.Platform
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.ScopedTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDeleteTask(private val landscapeId: String) : ScopedTask(Platform.mainScope()) {

    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val dir: String = LandscapeServer.resolveCachePath(shortId)
        val localDir = LocalFile(dir)

        // A failed delete does not fail the task; it is only logged with the directory path.
        if (!localDir.delete()) {
            val facade = CrashlyticsFacade
            facade.setString("downloadDir", localDir.path)
            facade.recordException(IllegalStateException("landscape delete failed"))
        }
    }

    override fun doFinish(event: TaskEvent) {
    }
}
