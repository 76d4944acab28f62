/*
 * Sends one weather report through the report worker, run directly with hand-built parameters. The
 * test first idles the main looper until the host load finishes by itself, for up to twenty
 * seconds. It then builds a report stamped now, with a second argument of 60 000 and a map of
 * coordinates and weather, and passes it as the worker's input data. Finally it polls the worker's
 * future for up to ten seconds before expecting success.
 */
package yo.host.worker

import android.os.Looper
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import java.util.UUID
import java.util.concurrent.Executors

/**
 * A fresh weather report reaches the weather server and the work succeeds.
 */
@RunWith(RobolectricTestRunner::class)
class ReportWeatherWorkerTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun freshReportIsSent() {
        // No @Config application is given, so Robolectric uses the application the manifest
        // declares, and the host load is awaited instead of finished by hand.
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(5)
        }
        // toData below turns this report into the Data the worker reads as its input.
        val report = WeatherReportData(TimeUtils.now(), 60_000L, mapOf("lat" to 59.33, "lon" to 18.07, "weather" to "rain"))
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), report.toData(), emptyList(), WorkerParameters.RuntimeExtras(), 1,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() }
        )

        // The worker is started directly on the hand-built parameters, without WorkManager.
        val future = ReportWeatherWorker(RuntimeEnvironment.getApplication(), params).startWork()
        val until = System.currentTimeMillis() + 10_000
        while (!future.isDone && System.currentTimeMillis() < until) {
            looper.idle()
            Thread.sleep(5)
        }

        // Result.success() compares equal to a success result with empty output data.
        assertEquals(ListenableWorker.Result.success(), future.get())
    }
}
