/*
 * Runs the showcase version check worker directly, outside WorkManager's scheduling. The worker
 * must wait for the host load and then succeed with the showcase model loaded. WorkManager is
 * reinitialised on a single-thread executor and handed to WorkerDispatchers first. The worker gets
 * hand-built WorkerParameters on the same executor. Because the worker starts before the host load
 * finishes, the loop drives the main looper until its future completes.
 */
package yo.host.worker

import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CheckShowcaseVersionWorkerTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theCheckWaitsForTheHostAndLoadsTheShowcase() {
        val context = RuntimeEnvironment.getApplication()
        val executor = Executors.newSingleThreadExecutor()
        // What the host load sets up for the workers; an earlier test's application may have
        // started WorkManager already.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(context, Configuration.Builder().setExecutor(executor).build())
        WorkerDispatchers.initialize(WorkManager.getInstance(context))
        // The parameters are a random id, empty input, no tags and a run attempt of 1. The
        // progress and foreground updaters hand back futures that never complete.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() }
        )

        val future = CheckShowcaseVersionWorker(context, params).startWork()
        // startWork has already been called, so the future can complete only if the worker waits
        // for the load finished here.
        if (!Host.isLoadFinished) Host.onLoadFinished()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds, idling the main looper so work posted to it can run.
        while (!future.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        // isDone is checked before get, so a timeout fails here instead of blocking in get.
        assertTrue(future.isDone)
        assertEquals(ListenableWorker.Result.success(), future.get())
        assertTrue(YoModel.showcaseRepo.showcaseModel.isLoaded)
    }
}
