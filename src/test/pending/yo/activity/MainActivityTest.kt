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
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment)
    }

    @Test
    fun locationLinkSelectsLocation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/weather?location_id=gn:2643743"))
        controller.newIntent(link)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("gn:2643743", YoModel.locationManager.selectedId)
    }
}
