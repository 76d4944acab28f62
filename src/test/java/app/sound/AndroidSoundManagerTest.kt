/*
 * Drives AndroidSoundManager on Robolectric's shadow SoundPool. play asks the pool to load the
 * sample, and the shadow's notifyPathLoaded stands for the pool's load-complete callback, on which
 * playback depends. Each test idles the main looper after building the manager, after play and
 * after the load notice, so that posted work runs before the next step is checked. Tests
 * configured with AssetSoundPool play an asset by name and must report the load under the key that
 * shadow registers. The other tests use a file path that the shadow pool records exactly as given.
 */
package app.sound

import android.app.Application
import android.os.Looper
import core.AppHolder
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSoundPool

/**
 * A landscape's sound is loaded into the manager's SoundPool on first play and starts once the
 * pool reports the sample loaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidSoundManagerTest {
    /**
     * Serves both as the sound's key in the manager and as the path the shadow pool reports for
     * load and play.
     */
    private val path = "/data/sounds/bell.ogg"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The shadow of the SoundPool wrapped by the manager, through which the test signals loads and
     * reads recorded playbacks.
     */
    private fun pool(manager: AndroidSoundManager): ShadowSoundPool = shadowOf(manager.pool.native)

    @Test
    fun soundPlaysAfterItsSampleLoads() {
        val manager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        idle()
        manager.play(path, 0.5f, 0f, 1)
        idle()
        val pool = pool(manager)
        // Until the load is reported, play must not have started the sample.
        assertFalse(pool.wasPathPlayed(path))

        pool.notifyPathLoaded(path, true)
        idle()
        assertTrue(pool.wasPathPlayed(path))
        // The priority given as play's last argument (1) is expected on the single recorded
        // playback.
        assertEquals(1, pool.getPathPlaybacks(path)[0].priority)
        manager.dispose()
        idle()
    }

    @Test
    fun failedLoadPlaysNothing() {
        val manager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        idle()
        manager.play(path, 1f, 0f, 1)
        idle()
        val pool = pool(manager)
        pool.notifyPathLoaded(path, false)
        idle()
        assertFalse(pool.wasPathPlayed(path))
        // A failed load leaves the sound's task without success, and nothing plays.
        assertFalse(manager.getSound(path).task().isSuccess)
    }

    @Test
    @Config(shadows = [AssetSoundPool::class])
    fun aScenesSoundLoadsFromTheAssetsAndPlaysAtTheSetVolume() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val manager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        idle()
        manager.setVolume(0.5f)
        manager.play("rain.ogg", 0.8f, 0f, 1)
        idle()
        val pool = pool(manager)
        // AssetSoundPool keys the sample by the asset's head bytes, so the load is reported under
        // that key and not under "rain.ogg".
        pool.notifyPathLoaded("OggS", true)
        idle()
        // 0.8 at half the volume, as the sound's later volume changes set it (PooledSound.applyVolume)
        val playback = pool.getPathPlaybacks("OggS").single()
        // Worked: play volume 0.8 times manager volume 0.5 gives 0.4, and both channels are
        // expected to carry that same value.
        assertEquals(0.4f, playback.leftVolume, 1e-4f)
        assertEquals(0.4f, playback.rightVolume, 1e-4f)
        manager.dispose()
        idle()
    }

    @Test
    @Config(shadows = [AssetSoundPool::class])
    fun aMutedManagerPlaysNothing() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val manager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        idle()
        manager.setVolume(0f)
        manager.play("rain.ogg", 0.8f, 0f, 1)
        idle()
        val pool = pool(manager)
        pool.notifyPathLoaded("OggS", true)
        idle()
        // A volume of zero still lets the sample load successfully; only its playback is withheld.
        assertTrue(manager.getSound("rain.ogg").task().isSuccess)
        assertFalse(pool.wasPathPlayed("OggS"))
        manager.dispose()
        idle()
    }

    @Test
    fun missingAssetFailsItsLoad() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val manager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        idle()
        // A name with no matching asset: the load is expected to finish, and to finish as a
        // failure, rather than stay pending.
        manager.play("core/no_such_sound", 1f, 0f, 0)
        idle()
        assertTrue(manager.getSound("core/no_such_sound").task().isFinished)
        assertFalse(manager.getSound("core/no_such_sound").task().isSuccess)
    }
}
