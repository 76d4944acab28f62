/*
 * Checks that FunctionTask runs doRun on a thread other than the main looper's and dispatches its
 * finish signal on the main thread.
 */
package rs.lib.mp.task

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FunctionTaskTest {
    @Test
    fun runsOffTheMainThreadAndFinishesOnIt() {
        val mainThread = Looper.getMainLooper().thread
        var runThread: Thread? = null
        var finishThread: Thread? = null
        val task = object : FunctionTask() {
            override fun doRun() {
                runThread = Thread.currentThread()
            }
        }
        task.onFinishSignal.add { finishThread = Thread.currentThread() }
        task.start()
        // Up to 100 rounds of a 10 ms sleep followed by a looper idle. They give the worker thread
        // time to end and let the finish delivered to the main thread run.
        repeat(100) {
            if (!task.isFinished) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertTrue(task.isSuccess)
        assertNotEquals(mainThread, runThread)
        assertEquals(mainThread, finishThread)
    }
}
