/*
 * Runs the weather cache purge worker against the options database and checks what it removes.
 * Three JSON map rows are inserted: a weather record downloaded a day past the maximum age, a
 * fresh weather record and a non-weather row. WorkManager is set up once per process if needed,
 * and the worker is built from hand-made parameters and started. The test then pumps the main
 * looper until the worker's future completes. Only the old weather row may be gone afterwards.
 */
package weather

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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.host.worker.WeatherCachePurgeWorker
import yo.host.worker.WorkerDispatchers
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherCachePurgeTaskTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun thePurgeWorkerDropsOnlyOldWeatherRecords() {
        val context = RuntimeEnvironment.getApplication()
        val queries = MpOptionsDatabaseAccess.INSTANCE.db.jsonMapQueries
        // One day older than MAX_AGE_MS, so it is past the cutoff by a full day rather than
        // sitting on its edge.
        val old = TimeUtils.gmtNow() - WeatherCachePurgeTask.MAX_AGE_MS - TimeUtils.DAY_MS
        queries.insertJsonMap("weather/old/current/", """{"downloadTime":"$old"}""")
        queries.insertJsonMap("weather/fresh/current/", """{"downloadTime":"${TimeUtils.gmtNow()}"}""")
        // Not under the weather/ prefix, so it must survive the purge.
        queries.insertJsonMap("landscape", """{}""")

        // This one single-thread executor serves WorkManager, the worker's background work and its
        // task executor.
        val executor = Executors.newSingleThreadExecutor()
        // Another test of this run may have set WorkManager up already.
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(context, Configuration.Builder().setExecutor(executor).build())
        }
        WorkerDispatchers.initialize(WorkManager.getInstance(context))
        // Run attempt 1 with no input data or tags; the progress and foreground updaters return
        // futures that never complete.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() }
        )
        val future = WeatherCachePurgeWorker(context, params).startWork()
        if (!Host.isLoadFinished) Host.onLoadFinished()
        // Waits up to 10 s, pumping the main looper every 5 ms; if the deadline passes first,
        // future.get() below blocks until the worker ends.
        val deadline = System.currentTimeMillis() + 10_000
        while (!future.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        assertEquals(ListenableWorker.Result.success(), future.get())
        assertNull(queries.getJsonMap("weather/old/current/").executeAsOneOrNull())
        assertNotNull(queries.getJsonMap("weather/fresh/current/").executeAsOneOrNull())
        assertNotNull(queries.getJsonMap("landscape").executeAsOneOrNull())
    }
}
