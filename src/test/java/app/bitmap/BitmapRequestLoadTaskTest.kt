/*
 * Checks BitmapRequestLoadTask against a real asset file, a missing file and a repeated request.
 * Each test starts a task and polls it with runUntilFinished, which idles the main looper between
 * short sleeps. The last test also reads BitmapCache to see that both tasks share one bitmap by
 * path.
 */
package app.bitmap

import android.app.Application
import android.os.Looper
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task2
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BitmapRequestLoadTaskTest {
    @Before
    fun attach() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
    }

    /**
     * Polls up to 300 times, 10 ms apart, so about 3 s. On timeout it returns quietly and the
     * assertions that follow report the failure.
     */
    private fun runUntilFinished(task: Task2) {
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (task.isFinished) return
            Thread.sleep(10)
        }
    }

    @Test
    fun imageFileLoadsAsBitmap() {
        val task = BitmapRequestLoadTask(null, File("src/main/assets/ui/placeholder_atlas.png").absolutePath, "test")

        task.start()
        runUntilFinished(task)

        assertTrue(task.isSuccess)
        // 96 by 32 pixels, the size of placeholder_atlas.png.
        assertEquals(96 to 32, task.bitmap!!.width to task.bitmap!!.height)
    }

    @Test
    fun missingFileFinishesWithError() {
        val task = BitmapRequestLoadTask(null, File("src/main/assets/ui/missing.png").absolutePath, "test")

        task.start()
        runUntilFinished(task)

        // A path that does not exist must end with the error id "fileNotFound".
        assertEquals("fileNotFound", task.error?.id)
    }

    @Test
    fun aSecondRequestForACachedImageSharesItsBitmap() {
        val path = File("src/main/assets/ui/placeholder_atlas.png").absolutePath
        val first = BitmapRequestLoadTask(null, path, "test")
        first.start()
        runUntilFinished(first)
        val second = BitmapRequestLoadTask(null, path, "test")
        second.start()
        runUntilFinished(second)

        // The second task must get the same bitmap object, and that object must be the one
        // BitmapCache holds under the path.
        assertSame(first.bitmap, second.bitmap)
        assertSame(first.bitmap, BitmapCache.getBitmapByPath(path))
    }
}
