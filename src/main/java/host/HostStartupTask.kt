package host

import androidx.work.WorkManager
import core.AppHolder
import rs.lib.mp.task.Task2

/**
 * Sets up the libraries the host's workers need before the load finishes: WorkManager, which
 * starts on demand with the application's configuration.
 */
class HostStartupTask : Task2() {
    override fun doStart() {
        WorkManager.getInstance(AppHolder.context)
        done()
    }
}
