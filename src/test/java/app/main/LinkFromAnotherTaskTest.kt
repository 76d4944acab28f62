/*
 * Builds the main activity from a weather link while it is not the root of its task, then takes
 * the activity that its setup started. It tears the first activity down and runs the captured
 * intent as a new main screen. The check waits until the scene's location resolves to the linked
 * id, and finish runs even if that wait or the assert throws.
 */
package app.main

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * A weather link opened in another app's task, where the main screen is not the task's root,
 * is followed by the main screen that the relaunch starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LinkFromAnotherTaskTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theRelaunchedMainScreenShowsTheLinkedPlace() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://" + YoModel.rootDomain + "/weather.php?location_id=gn:1850147"))
        val inOtherTask = Robolectric.buildActivity(MainActivity::class.java, link)
        // The flag is set before setup() so that the activity's creation already sees it is not
        // the task root.
        shadowOf(inOtherTask.get()).setIsTaskRoot(false)
        inOtherTask.setup()
        // nextStartedActivity takes the intent off the shadow's queue; it is read before destroy
        // so that only the start made during setup is captured.
        val relaunch = shadowOf(inOtherTask.get()).nextStartedActivity
        inOtherTask.pause().stop().destroy()
        val main = MainScreenRun(relaunch)
        try {
            val location = main.fragment.win.sceneModel.location
            idleUntil { location.mainResolvedId == "gn:1850147" }
            assertEquals("gn:1850147", location.mainResolvedId)
        } finally {
            main.finish()
        }
    }
}
