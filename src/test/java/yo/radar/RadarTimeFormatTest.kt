package yo.radar

import app.time.CurrentTimeFormat
import app.time.TimeFormat
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.LocalServerRule

/**
 * The radar over Moscow, as RadarControlDragTest opens it, in a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
class RadarTimeFormatTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    @Test
    fun theFrameTimesFollowTheUsers12HourFormat() {
        CurrentTimeFormat.format = TimeFormat.create("h:mm:ss")!!
        val run = RadarRun(local, "gn:524901", 55.75, 37.62)
        val timeline = run.timeline
        val label = run.label

        // The 12 frames after the live one cover 12 hours of Moscow's day: each reads 1 to 12 o'clock.
        for (i in 1..timeline.getSeekBarWithLabel().max) {
            timeline.setProgress(i)
            assertTrue(label.text.toString(), Regex("(1[0-2]|[1-9]):00( am| pm)?").matches(label.text))
        }
    }
}
