package yo.lib.mp.model

import android.os.Looper
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host load reads the remote config's in-app defaults through the Remote Config stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class YoRemoteConfigTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theDefaultsAreReadOnceTheHostHasLoaded() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val config = YoModel.remoteConfig
        assertTrue(config.getBoolean("show_radar_button"))
        // A default "false" reads false.
        assertFalse(config.getBoolean("hide_landscape_banner"))
        assertEquals("http://radar." + local.server.rootDomain, config.forecaRadarBaseUrl)
        assertEquals(900_000L, config.getWeatherDownloadOnUserEntranceTimeoutMs("current"))
        assertEquals("unlimited_yearly", config.getString("year_sku"))
        // The first launch's saves finish before the next test's application starts.
        var vacant = false
        YoModel.saveWatcher.whenVacant { vacant = true }
        while (!vacant && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
