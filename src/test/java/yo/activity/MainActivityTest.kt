/*
 * Drives MainActivity under Robolectric from a launcher intent along three paths: a plain start, a
 * weather intent that names a place, and a turn to landscape. Each test sets up the activity and
 * polls the main looper with idleUntil, declining the location onboarding on each pass, until the
 * dock holds a MainFragment. Each test ends by pausing, stopping and destroying its controller.
 */
package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import app.main.MainActivityIntents
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The same launcher intent starts every test, as a tap on the home screen icon would.
     */
    private val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @get:Rule
    val local = LocalServerRule()

    @Test
    fun launcherIntentShowsMainFragment() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup()
        val activity = controller.get()
        idleUntil {
            // The onboarding can appear on any pass, so it is declined inside the condition,
            // before the dock is checked.
            MainScreenRun.declineOnboarding(activity)
            activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment
        }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment)
        controller.pause().stop().destroy()
    }

    @Test
    fun weatherIntentSelectsItsLocation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup()
        val activity = controller.get()
        idleUntil {
            MainScreenRun.declineOnboarding(activity)
            activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment
        }
        // The place's info is loaded through the local server rule before the weather intent names
        // that id.
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2759794").also { it.clientItem = "test" }))
        controller.newIntent(MainActivityIntents.createWeatherIntent(activity, "gn:2759794", null, null))
        // The selection changes only after the looper runs, so the test waits for the selected id
        // before asserting it.
        idleUntil { YoModel.locationManager.getSelectedId() == "gn:2759794" }
        assertEquals("gn:2759794", YoModel.locationManager.getSelectedId())
        controller.pause().stop().destroy()
    }

    @Test
    fun aTurnedScreenShowsTheMainScreenAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup()
        idleUntil {
            MainScreenRun.declineOnboarding(controller.get())
            controller.get().supportFragmentManager.findFragmentById(R.id.dock) is MainFragment
        }
        // The configuration is copied from the current one, so only the orientation differs.
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The activity is read again after the change, because configurationChange can recreate
        // it.
        val activity = controller.get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment)
        controller.pause().stop().destroy()
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds of looper time.
     */
    private fun idleUntil(condition: () -> Boolean) {
        var steps = 0
        // There are at most 200 steps of 50 ms, so 10 s. On timeout the method returns quietly and
        // leaves the following assertion to fail.
        while (!condition() && steps < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The short real sleep lets work on other threads move on between looper steps.
            Thread.sleep(5)
            steps++
        }
    }
}
