package app.host3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapePurgeSchedulerTest {
    @Test
    fun schedulesAPurgeAtMostOncePerDay() {
        Host.attachApplication(RuntimeEnvironment.getApplication())
        GeneralSettings.setNextFilesPurgeGmt(0)
        LandscapePurgeScheduler().onPurgeTime()
        val next = GeneralSettings.getNextFilesPurgeGmt()
        assertTrue(next > TimeUtils.now() + 86_000_000)

        LandscapePurgeScheduler().onPurgeTime()
        assertEquals(next, GeneralSettings.getNextFilesPurgeGmt())
    }
}
