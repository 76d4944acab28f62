package yo.radar

import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.radar.view.RadarPlayButton
import java.time.Duration

/**
 * The radar over Moscow, as RadarControlDragTest opens it, played with its play button, in a JVM of
 * its own (the radar's base URL is kept for the process).
 */
@RunWith(RobolectricTestRunner::class)
class RadarPlayTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun forgetToken() {
        RadarRun.forgetToken()
    }

    @Test
    fun aReplayPausedAtOnceShowsTheFirstFramesTimeOnTheBadge() {
        val run = RadarRun(local, "gn:524901", 55.75, 37.62)
        val play = run.activity.findViewById<RadarPlayButton>(R.id.top_button)
        val badge = run.activity.findViewById<TextView>(R.id.portrait_time_badge)
        // Played to the last of the 12 frames, then played again from the first and paused.
        play.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        play.performClick()
        play.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("LIVE", run.label.text.toString())
        assertEquals("LIVE", badge.text.toString())
    }
}
