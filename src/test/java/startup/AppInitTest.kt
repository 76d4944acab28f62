/*
 * Checks AppInit's main-thread guard and its distance helper. beforeBlockingRequest must throw
 * IllegalStateException on the main thread but succeed on a worker thread, and distance must
 * return metres.
 */
package startup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppInitTest {
    @Test
    fun blockingRequestsAreRefusedOnTheMainThread() {
        // Under Robolectric the test thread is the main thread. This call therefore passes, and
        // the guarded call below must be refused.
        AppInit.assertMainThread()
        val onMain = runCatching { AppInit.beforeBlockingRequest() }
        assertTrue(onMain.exceptionOrNull() is IllegalStateException)

        val worker = Executors.newSingleThreadExecutor()
        // runCatching inside the task keeps a failure in the returned Result instead of letting
        // get throw an ExecutionException.
        val onWorker = worker.submit<Result<Unit>> { runCatching { AppInit.beforeBlockingRequest() } }.get()
        worker.shutdown()
        assertTrue(onWorker.isSuccess)
    }

    @Test
    fun distanceIsInMetres() {
        // One degree of latitude at the equator is about 110.6 km on the WGS84 ellipsoid.
        assertEquals(110_574f, AppInit.distance(0.0, 0.0, 1.0, 0.0), 50f)
    }
}
