package yo.activity

import android.content.Intent
import android.os.Looper
import app.main.MainActivityIntents
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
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
class MainActivityIntentTest {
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
    fun weatherIntentSelectsItsLocation() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val activity = controller.get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        controller.newIntent(MainActivityIntents.createWeatherIntent(activity, "gn:2759794", null, null))
        idleUntil { YoModel.locationManager.getSelectedId() == "gn:2759794" }
        assertEquals("gn:2759794", YoModel.locationManager.getSelectedId())
    }

    private fun idleUntil(condition: () -> Boolean) {
        var steps = 0
        while (!condition() && steps < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            steps++
        }
    }
}
