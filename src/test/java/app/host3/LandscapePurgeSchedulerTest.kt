package app.host3

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.GeneralSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapePurgeSchedulerTest {
    @Test
    fun removesUnusedServerLandscapeDirsOncePerDay() {
        Host.attachApplication(RuntimeEnvironment.getApplication())
        GeneralSettings.setNextFilesPurgeGmt(0)
        val unused = File(LandscapeServer.getCachePath(), "m_123").apply { mkdirs() }
        LandscapePurgeScheduler().onPurgeTime()
        for (i in 0 until 100) {
            if (!unused.exists()) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(unused.exists())

        unused.mkdirs()
        LandscapePurgeScheduler().onPurgeTime()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(unused.exists())
    }
}
