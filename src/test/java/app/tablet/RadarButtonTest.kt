package app.tablet

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.main.MainFragment
import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.radar.RadarActivity
import yo.radar.view.RadarTimeControlBar
import java.time.Duration

/**
 * From the main screen, a tap on the HUD's radar button opens the radar over the home, whose
 * timeline loads the frames from the radar provider with the remote config's credentials.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class RadarButtonTest {
    @get:Rule
    val local = LocalServerRule()

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 40_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun theRadarButtonOpensTheRadarOverTheHome() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = controller.get()
        idleUntil {
            shadowOf(activity).lastRequestedPermission?.let { activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }) }
            activity.findViewById<View>(R.id.wait_screen)?.isShown == false
        }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        val button = fragment.hostController.glView.screen.radarButton
        idleUntil { button.isVisible && button.stage != null }
        // The HUD lays its buttons out on the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val p = button.localToGlobal(Vector2(button.width / 2, button.height / 2))
        val surface = activity.findViewById<ViewGroup>(R.id.main_content)!!.getChildAt(0)
        val t0 = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 80, MotionEvent.ACTION_UP, p.x, p.y, 0))
        var started: Intent? = null
        idleUntil {
            started = shadowOf(activity).nextStartedActivity
            started != null
        }
        assertEquals(RadarActivity::class.java.name, started!!.component!!.className)

        val radar = Robolectric.buildActivity(RadarActivity::class.java, started).setup()
        val timeline = radar.get().findViewById<RadarTimeControlBar>(R.id.control_bar)!!.getTimeLineSeekBar()
        val label = timeline.getChildAt(0) as TextView
        idleUntil { label.text == "LIVE" }
        assertEquals("LIVE", label.text.toString())
        assertTrue(YoModel.radar.isAuthenticationDatValid())
        radar.pause().stop().destroy()
        controller.pause().stop().destroy()
        YoModel.radar.authenticationData = null
    }
}
