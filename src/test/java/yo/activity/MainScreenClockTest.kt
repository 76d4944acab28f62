package yo.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import java.time.Duration

/**
 * The first start: the home that the caller's address points at replaces the fallback home, and
 * the moment that the HUD's clock shows takes its time zone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class MainScreenClockTest {
    @get:Rule
    val local = LocalServerRule()

    private lateinit var controller: ActivityController<MainActivity>

    @Test
    fun momentTakesTheHomeTimeZone() {
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = controller.get()
        val locations = YoModel.locationManager
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline && (locations.ipLocationInfo == null || activity.findViewById<View>(R.id.wait_screen)?.isShown != false)) {
            shadowOf(activity).lastRequestedPermission?.let { activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val session = (activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment).win.sceneModel
        assertEquals(locations.resolveHomeId(), session.location.resolvedId)
        assertEquals(session.location.requireInfo().timeZone, session.momentModel.moment.timeZone, 0f)
    }

    @After
    fun close() {
        if (!this::controller.isInitialized) return
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
