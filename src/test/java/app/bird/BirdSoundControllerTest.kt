/*
 * Checks that a seagull's BirdSoundController chooses a call, a volume and a pan from the flock's
 * flight range and position. A stub SoundManager records each play call as path, volume and pan
 * instead of producing sound. The updates check both that nothing is played and that exactly one
 * call is played.
 */
package app.bird

import android.app.Application
import app.tasks.Sound
import app.tasks.SoundManager
import birds.BirdSprite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import time.Ticker

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BirdSoundControllerTest {
    @Test
    fun seagullAtFlyHeightCallsLoudestWhereItFlies() {
        val played = ArrayList<List<Any>>()
        val flock = BirdSprite(emptyArray(), Ticker())
        flock.setFlightRange(100f, 1000f)
        flock.x = 750f
        flock.soundManager = object : SoundManager("sound") {
            // Throws so the test fails if the controller asks for a sound object instead of using
            // play.
            override fun createSound(path: String): Sound = throw UnsupportedOperationException()
            override fun setPaused(isPaused: Boolean) {}
            override fun play(path: String, volume: Float, pan: Float, priority: Int) {
                played.add(listOf(path, volume, pan))
            }
        }
        val controller = BirdSoundController(Bird("seagull", flock, Vector3(0f, 0f, 100f), flock))
        // Nothing must play on this first 60 s update. After reset, one update of 48001 ms must
        // produce exactly one call.
        controller.update(60_000)
        assertTrue(played.isEmpty())
        controller.reset()
        controller.update(48_001)
        val (path, volume, pan) = played.single()
        assertTrue((path as String).matches(Regex("core/seagull[1-8]\\.ogg")))
        assertEquals(0.3f, volume as Float, 1e-5f)
        assertEquals(0.5f, pan)
    }
}
