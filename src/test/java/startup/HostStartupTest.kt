package startup

import android.os.Looper
import app.host3.Host
import build.BuildFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * The manifest's application starts the host load; it finishes against the local server and
 * leaves the model started, the install's version code noted on the first launch, the placed
 * widgets restored and its save watcher vacant.
 */
@RunWith(RobolectricTestRunner::class)
class HostStartupTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun hostLoadFinishes() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(Host.isLoadFinished)
        assertTrue(Host.widgetHelper.isRestored())
        assertEquals(BuildFlags.getVersionCode(), GeneralOptions.installVersionCode)
        var vacant = false
        YoModel.saveWatcher.whenVacant { vacant = true }
        val idleUntil = System.currentTimeMillis() + 2_000
        while (!vacant && System.currentTimeMillis() < idleUntil) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(vacant)
    }
}
