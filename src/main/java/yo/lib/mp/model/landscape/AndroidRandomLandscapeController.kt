/*
 * Schedules the next random landscape download as unique WorkManager work, so a new schedule
 * replaces any request still pending under the same name.
 */
package yo.lib.mp.model.landscape

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import build.BuildFlags
import core.AppHolder
import core.DebugFlags
import core.Platform
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.LandscapeManager

class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager) {
    override fun doScheduleNextDownload(delayMillis: Long) {
        // Must be called on the work scheduler's thread, or the assertion fails.
        Platform.getWorkScheduler().assertThread()
        val b = DownloadRandomLandscapeWorker.createRequestBuilder()
        if (DebugFlags.isDebug) {
            // The builder already has a linear one-hour backoff; in debug builds this shortens it
            // to ten seconds.
            b.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        b.setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
        val workManager = WorkManager.getInstance(AppHolder.instance.context)
            // Nothing is enqueued when BuildFlags.enabled is false.
            if (BuildFlags.enabled) workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, b.build()).enqueue()
    }
}
