/*
 * Builds a SkyLandscape in a LandscapeContext and a clock face holding two children named
 * hour_handle and minute_handle. It sets the moment's local time and checks the rotations, in
 * radians, that ClockController gives those children. The controller sets the hands as soon as it
 * is constructed, and later times reach it after moment.apply(). Those two names are the only link
 * between the face and the hands the assertions read.
 */
package clock

import android.app.Application
import android.os.Looper
import app.sound.AndroidSoundManager
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import sky.SkyLandscape
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.PI

/**
 * A landscape clock's hands show the local time of the landscape's moment and follow it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClockControllerTest {
    @Test
    fun handsShowTheMomentTime() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        val landscape = SkyLandscape()
        landscape.context = context
        val face = DisplayContainer()
        val hours = DisplayContainer().apply { name = "hour_handle" }
        val minutes = DisplayContainer().apply { name = "minute_handle" }
        face.addChild(hours)
        face.addChild(minutes)
        val day = TimeUtils.startOfDay(TimeUtils.now())
        // The time is counted from the start of today, so the hands depend only on the added hours
        // and minutes.
        context.moment.localTime = day + 3 * TimeUtils.HOUR_MS + 15 * TimeUtils.MINUTE_MS

        ClockController(landscape, face)
        // The hour hand goes on between the hours: at 3:15 a quarter of the way from 3 to 4.
        assertEquals((97.5 * PI / 180).toFloat(), hours.rotation, 1e-5f)
        // 15 min × 6° per minute gives 90°, which is π/2.
        assertEquals((PI / 2).toFloat(), minutes.rotation, 1e-5f)

        // Without apply the controller would keep the 3:15 rotations.
        context.moment.localTime = day + 16 * TimeUtils.HOUR_MS + 20 * TimeUtils.MINUTE_MS
        context.moment.apply()
        // A full turn is the same dial position: 16:20 points where 4:20 does.
        assertEquals((130 * PI / 180).toFloat(), hours.rotation % (2 * PI).toFloat(), 1e-5f)
        // 20 min × 6° gives 120°.
        assertEquals((20 * 6 * PI / 180).toFloat(), minutes.rotation, 1e-5f)
        // Runs any work still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
