package yo.lib.mp.model.landscape

import android.os.Looper
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The random landscape: the host's start schedules the download of the next one, the worker
 * asks the server for it and fetches its manifest, and the next landscape becomes the one shown
 * for "#random" once the current one was seen. The process keeps the stored random state from one
 * test to the next, so the first download (counter 0, landscape 101) runs first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RandomLandscapeTest {
    @get:Rule
    val local = LocalServerRule()

    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun theNextLandscapeIsScheduledDownloadedAndShownNext() {
        downloadTheNextLandscape()
        val controller = YoModel.landscapeManager.randomController
        val next = LandscapeServer.resolvePhotoLandscapeId("101")
        assertEquals(next, controller.nextId)

        controller.seeCurrent()
        assertEquals(next, YoModel.landscapeManager.resolveLandscapeId("#random"))
        assertEquals(1, controller.counter)
    }

    @Test
    fun theShownRandomLandscapeIsKeptOverARestart() {
        downloadTheNextLandscape()
        val controller = YoModel.landscapeManager.randomController
        val shown = checkNotNull(controller.nextId)
        controller.seeCurrent()

        // what a new process reads
        val deadline = System.currentTimeMillis() + 5_000
        do {
            looper.idle()
            Thread.sleep(5)
            YoModel.landscapeRepo.readOptionsJson()
            YoModel.landscapeManager.readJson()
        } while (controller.currentId != shown && System.currentTimeMillis() < deadline)
        assertEquals(shown, YoModel.landscapeManager.resolveLandscapeId("#random"))
    }

    @Test
    fun whenTheDaysLandscapesWereAllShownTheNextIsNotTheOneShownNow() {
        val controller = YoModel.landscapeManager.randomController
        val day = local.server.clock.instant().epochSecond / 86400
        // the day's free landscapes shown in turn, the first one again last
        for (id in listOf(101L, 102, 103, 104, 201, 202, 203, 204, day * 10 + 1, day * 10 + 2, 101)) {
            controller.onNextReady(LandscapeServer.resolvePhotoLandscapeId(id.toString()))
            controller.seeCurrent()
        }
        downloadTheNextLandscape()
        val shown = controller.currentId
        controller.seeCurrent()
        assertNotEquals(shown, YoModel.landscapeManager.resolveLandscapeId("#random"))
    }

    /**
     * The host's start, its scheduled download of the next random landscape and the worker's run
     * of it.
     */
    private fun downloadTheNextLandscape() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(5)
        }
        val context = RuntimeEnvironment.getApplication()
        val works = WorkManager.getInstance(context).getWorkInfosForUniqueWork("random_landscape_download").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), works.map { it.state })

        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() }
        )
        val future = DownloadRandomLandscapeWorker(context, params).startWork()
        val workDeadline = System.currentTimeMillis() + 10_000
        while (!future.isDone && System.currentTimeMillis() < workDeadline) {
            looper.idle()
            Thread.sleep(5)
        }
        assertEquals(ListenableWorker.Result.success(), future.get())
    }
}
