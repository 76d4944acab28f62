/*
 * Posts a task to the main thread controller from a worker thread. It checks that
 * Platform.threadController() on that worker returns the same main controller object, and that the
 * task runs on the main looper's thread only once that looper is idled. Afterwards the test
 * thread's current controller is that same object.
 */
package core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlatformTest {
    @Test
    fun workPostedFromAWorkerRunsOnTheMainThread() {
        val main = Platform.mainThreadController()
        val ranOn = ArrayList<Thread>()
        val worker = Executors.newSingleThreadExecutor()
        val workerController = worker.submit<Any> {
            Platform.mainThreadController().post { ranOn.add(Thread.currentThread()) }
            Platform.threadController()
        }.get()
        worker.shutdown()
        assertSame(main, workerController)

        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(Looper.getMainLooper().thread), ranOn)
        assertSame(main, Platform.currentThreadController())
    }
}
