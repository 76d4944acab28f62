/*
 * Drives LandscapePurgeScheduler against the next-purge time kept in GeneralSettings, after
 * attaching the host to a plain Application. Each test first sets that time to 0 so a purge is
 * due.
 */
package app.host3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.task.Task2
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
        // 86,000,000 ms is 400 seconds short of a day's 86,400,000, which leaves room for the time
        // spent between the call and the check.
        assertTrue(next > TimeUtils.now() + 86_000_000)

        LandscapePurgeScheduler().onPurgeTime()
        // A second scheduler, made while the next purge is still ahead, leaves the stored time as
        // it was.
        assertEquals(next, GeneralSettings.getNextFilesPurgeGmt())
    }

    /** A download that runs until the test ends it. */
    private class Download : Task2() {
        /**
         * doStart does nothing, so the task stays running until end() calls done().
         */
        override fun doStart() {}
        fun end() = done()
    }

    @Test
    fun downloadsAfterAFinishedPurgeEndWithoutError() {
        Host.attachApplication(RuntimeEnvironment.getApplication())
        GeneralSettings.setNextFilesPurgeGmt(0)
        val first = Download().also { it.start() }
        FilePurgeManager.watch(first)
        ShadowLooper.idleMainLooper()
        // The purge comes while the first watched download is still running, and that download
        // only ends after it.
        LandscapePurgeScheduler().onPurgeTime()
        first.end()
        ShadowLooper.idleMainLooper()
        // The second download is watched only after the purge has finished, which is the case the
        // test name describes.
        val second = Download().also { it.start() }
        FilePurgeManager.watch(second)
        ShadowLooper.idleMainLooper()
        second.end()
        ShadowLooper.idleMainLooper()
        assertTrue(second.isSuccess)
    }
}
