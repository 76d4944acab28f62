/*
 * Creates a p1 folder under landscape folder kind 6 and runs FindAvailableLandscapeName on a
 * storage for the same kind. After the task finishes, it checks that p2 is picked.
 */
package app.melvadex

import android.app.Application
import android.os.Looper
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import photo.LandscapeFolders
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FindAvailableLandscapeNameTest {
    @Test
    fun takesTheFirstNumberWhoseFolderIsFree() {
        val app = RuntimeEnvironment.getApplication()
        AppHolder.attach(app)
        // With p1 taken, the first free number is 2.
        File(LandscapeFolders(app).pathFor(6), "p1").mkdirs()

        val task = FindAvailableLandscapeName(FindAvailableLandscapeName.createStorage(6))
        task.start()
        // Waits at most 100 rounds of 10 ms, about a second, running the main looper each round so
        // that work posted to it runs.
        repeat(100) {
            if (!task.isFinished) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        assertTrue(task.isSuccess)
        assertEquals("p2", task.getResult())
        assertEquals(2L, task.getCounter())
    }
}
