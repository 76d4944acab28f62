package yo.activity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.LocalServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    private val server = LocalServer()

    @Before
    fun startServer() {
        server.start()
        GeneralSettings.setUserRootDomain(server.rootDomain)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun launcherIntentShowsMainFragment() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) != null }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment)
    }

    @Test
    fun locationLinkSelectsLocation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup()
        idleUntil { controller.get().supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/weather?location_id=gn:2643743"))
        controller.newIntent(link)
        idleUntil { YoModel.locationManager.selectedId == "gn:2643743" }
        assertEquals("gn:2643743", YoModel.locationManager.selectedId)
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds of looper time.
     */
    private fun idleUntil(condition: () -> Boolean) {
        var steps = 0
        while (!condition() && steps < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            steps++
        }
    }
}
