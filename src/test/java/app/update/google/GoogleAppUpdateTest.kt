/*
 * Runs the task that GoogleAppUpdate creates under Robolectric and checks that it succeeds with
 * update info reporting no update.
 */
package app.update.google

import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GoogleAppUpdateTest {
    @Test
    fun storeReportsNoUpdate() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val task = GoogleAppUpdate().createTask()
        task.start()
        // The task has succeeded as soon as start returns, with no looper idling.
        assertTrue(task.isSuccess)
        val info = checkNotNull(task.getUpdateInfo())
        // UpdateAvailability.UPDATE_NOT_AVAILABLE
        assertEquals(1, info.updateAvailability())
        // Update type 0 is also not allowed.
        assertFalse(info.isUpdateTypeAllowed(0))
    }
}
