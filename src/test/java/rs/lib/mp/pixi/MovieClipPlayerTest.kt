/*
 * Plays a three-frame SubTextureAnimation through MovieClipPlayer for one second of looper time.
 * It checks that the clip stops on its last frame, index 2, and that onFrameSequenceEnd fires
 * once.
 */
package rs.lib.mp.pixi

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MovieClipPlayerTest {
    @Test
    fun aPlayedSequenceReportsItsEndOnce() {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        val texture = MpTexture(renderer.textureManager, 0)
        // Every frame is a region of the same empty texture, since only frame indices and the end
        // callback are checked.
        val clip = SubTextureAnimation(Array(3) { TextureRegion(texture) })
        val player = MovieClipPlayer(clip)
        var ends = 0
        player.myListener = object : MovieClipPlayer.PlaybackListener {
            override fun onFrameSequenceEnd(player: MovieClipPlayer) {
                ends++
            }
        }
        player.setRunning(true)
        // idleFor advances the looper's clock by one second and runs the player's scheduled work
        // that falls within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(2, clip.frameIndex)
        assertEquals(1, ends)
    }
}
