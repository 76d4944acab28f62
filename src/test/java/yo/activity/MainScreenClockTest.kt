package yo.activity

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainScreenRun.Companion.idleUntil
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

    @Test
    fun momentTakesTheHomeTimeZone() {
        val main = MainScreenRun()
        try {
            val locations = YoModel.locationManager
            idleUntil { locations.ipLocationInfo != null }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val session = main.fragment.win.sceneModel
            assertEquals(locations.resolveHomeId(), session.location.resolvedId)
            assertEquals(session.location.requireInfo().timeZone, session.momentModel.moment.timeZone, 0f)
        } finally {
            main.finish()
        }
    }
}
