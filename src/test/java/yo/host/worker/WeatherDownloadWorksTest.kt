/*
 * Checks the weather download works that the host start schedules, using idleUntil to wait for the
 * host load the application starts by itself. A home widget must get unique work named from the
 * home id and "current". Moving the home while a widget exists must queue new unfinished
 * weather_download work. That work's job must go to a service declared with the job-binding
 * permission. A remote config that allows aggressive download and asks to disable the controller
 * must cancel the enqueued work. The last test swaps the remote config service and restores it in
 * finally, so later tests see the earlier service.
 */
package yo.host.worker

import android.Manifest
import android.app.job.JobScheduler
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.host3.Host
import app.services.PlatformBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.widget.WidgetInfo

/**
 * The host start starts the weather download works: a widget of the home location gets its
 * periodic download work, and a new home gets a download work of its own.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherDownloadWorksTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun homeWidgetGetsDownloadWork() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The loop ends quietly on timeout, so the load is asserted here before the widget steps.
        assertTrue(Host.isLoadFinished)
        YoModel.widgetManager.addWidget(WidgetInfo(1, 1, "#home"))
        // notifyChanged lets listeners see the new widget. The work query runs right after without
        // idling, so the work is expected to be enqueued during this call.
        YoModel.widgetManager.notifyChanged()
        // resolveHomeId turns the widget's #home into the actual home id, which the unique work
        // name is built from.
        val works = WorkManager.getInstance(Host.context).getWorkInfosForUniqueWork(WeatherDownloadWorker.uniqueWorkName(YoModel.locationManager.resolveHomeId(), "current")).get()
        assertTrue(works.isNotEmpty())
    }

    @Test
    fun aHomeChangeQueuesTheNewHomesDownload() {
        idleUntil { Host.isLoadFinished }
        local.fixHome("gn:2643743")
        YoModel.widgetManager.addWidget(WidgetInfo(2, 1, "#home"))
        YoModel.widgetManager.notifyChanged()
        val workManager = WorkManager.getInstance(Host.context)
        // These are the ids already present before the move. Only works outside this set that are
        // not finished count as queued for the new home.
        val before = workManager.getWorkInfosByTag("weather_download").get().map { it.id }
        local.fixHome("gn:2950159")
        // Idling lets the home change's listeners run before the works are read again.
        shadowOf(Looper.getMainLooper()).idle()
        val queued = workManager.getWorkInfosByTag("weather_download").get().filter { !it.state.isFinished && it.id !in before }
        assertTrue(queued.isNotEmpty())
    }

    @Test
    fun theHomeWidgetsDownloadWorkGoesToAJobServiceTheAppDeclares() {
        idleUntil { Host.isLoadFinished }
        YoModel.widgetManager.addWidget(WidgetInfo(3, 1, "#home"))
        YoModel.widgetManager.notifyChanged()
        val workManager = WorkManager.getInstance(Host.context) as WorkManagerImpl
        val work = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.uniqueWorkName(YoModel.locationManager.resolveHomeId(), "current")).get().first()
        val jobScheduler = workManager.applicationContext.getSystemService(JobScheduler::class.java)
        // The job reaches the scheduler after the work is enqueued, so it is polled for. Its
        // extras carry the work spec id under EXTRA_WORK_SPEC_ID, which matches the job to this
        // work.
        idleUntil { jobScheduler.allPendingJobs.any { it.extras.getString("EXTRA_WORK_SPEC_ID") == work.id.toString() } }
        val job = jobScheduler.allPendingJobs.first { it.extras.getString("EXTRA_WORK_SPEC_ID") == work.id.toString() }
        // The system takes a job only for a service the app declares, bound by the job permission.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, workManager.applicationContext.packageManager.getServiceInfo(job.service, 0).permission)
    }

    @Test
    fun theRemoteConfigDisablingTheControllerCancelsItsQueuedWorks() {
        idleUntil { Host.isLoadFinished }
        YoModel.widgetManager.addWidget(WidgetInfo(4, 1, "#home"))
        YoModel.widgetManager.notifyChanged()
        val workManager = WorkManager.getInstance(Host.context)
        val name = WeatherDownloadWorker.uniqueWorkName(YoModel.locationManager.resolveHomeId(), "current")
        // The work must be enqueued before the config change, so the cancellation check below
        // shows a change.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(name).get().first().state)
        // The remote config allows aggressive background download and asks to disable the controller.
        val config = YoModel.remoteConfig.service
        // Kotlin delegation sends every PlatformBridge member that is not overridden to the saved
        // service.
        YoModel.remoteConfig.service = object : PlatformBridge by config {
            // Only the two keys named in the comment above change; every other key still reads
            // from the saved service.
            override fun getLong(key: String): Long = if (key == "aggressive_background_download_forbidden_since_android_api") 100 else config.getLong(key)
            override fun getString(key: String): String? = if (key == "disable_job_controller_if_aggressive_background_download_allowed") "true" else config.getString(key)
        }
        try {
            // The cancellation is checked right after dispatch without idling, so it is expected
            // to happen during the dispatch.
            YoModel.remoteConfig.onChange.dispatch()
            assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork(name).get().first().state)
        } finally {
            // Restoring and dispatching again lets the controller reread the original config
            // before the next test, even when the assertion fails.
            YoModel.remoteConfig.service = config
            YoModel.remoteConfig.onChange.dispatch()
        }
    }

    /**
     * Polls for up to twenty seconds and returns quietly on timeout, leaving any failure to the
     * assertions that follow.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
