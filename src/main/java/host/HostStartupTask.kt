package host

import androidx.work.Configuration
import androidx.work.WorkManager
import core.AppHolder
import rs.lib.mp.task.Task2

/**
 * Sets up the libraries the host's workers need before the load finishes: WorkManager, whose
 * own initializer is not registered in the app's manifest.
 */
class HostStartupTask : Task2() {
    override fun doStart() {
        WorkManager.initialize(AppHolder.context, Configuration.Builder().build())
        done()
    }
}
