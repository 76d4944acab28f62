/*
 * Checks how AmbientSoundController turns the sky's weather into looping sounds and timed samples.
 * openSky builds a renderer, a LandscapeContext and a fresh AndroidSoundManager, then initializes
 * a SkyLandscape. The controllers under test read the context's weather from that landscape. Each
 * test sets precipitation or wind on the context, then drives one or two controllers through
 * start, setMuted and stop. It checks the shared sounds through isPlayingAllowedFlag and volume.
 * Two tests swap in the AssetSoundPool shadow to see whether a loaded path is actually played.
 */
package ambience

import android.app.Application
import app.sound.AndroidSoundManager
import app.sound.AssetSoundPool
import app.wind.DynamicWindModel
import core.AppHolder
import landscape2.LandscapeStage
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import sky.SkyLandscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AmbientSoundControllerTest {
    /**
     * Reassigned by every openSky call, so each test looks up its loops, such as rain.ogg and
     * wind.ogg, in its own manager.
     */
    private lateinit var sounds: AndroidSoundManager

    /** The context of a sky landscape whose sounds come from [sounds]. */
    private fun openSky(): LandscapeContext {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        sounds = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        context.soundManager = sounds
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Sky", "views": [{"id": "main"}]}"""))
        // The landscape is initialized but never opened or rendered. The controllers read only the
        // context, whose weather this sky landscape provides.
        SkyLandscape().initialize(context, LandscapeInfo("sky").also { it.manifest = manifest })
        return context
    }

    @Test
    fun heavyRainPlaysTheRainLoopAtFullVolume() {
        val context = openSky()
        context.weather.sky.precipitation.mode = "rain"
        context.weather.sky.precipitation.intensity = "heavy"

        // With heavy rain set before start, the rain loop should be allowed to play at once and at
        // full volume 1.
        val controller = AmbientSoundController(context, DynamicWindModel())
        controller.start()
        val rain = sounds.getSound("rain.ogg")
        assertTrue(rain.isPlayingAllowedFlag())
        assertEquals(1f, rain.volume)
        controller.stop()
    }

    @Test
    fun theWindBlowsAgainInTheNextLandscape() {
        val context = openSky()
        context.weather.wind.speed.value = 8f

        // The first controller stops before the next one starts. Stopping must not leave the wind
        // loop, which both share through the same manager, switched off for the newcomer.
        val first = AmbientSoundController(context, DynamicWindModel())
        first.start()
        first.stop()
        val next = AmbientSoundController(context, DynamicWindModel())
        next.start()
        assertTrue(sounds.getSound("wind.ogg").isPlayingAllowedFlag())
        next.stop()
    }

    /** The next landscape starts before the one it replaces goes (village, then village 2). */
    @Test
    fun theWindBlowsOnInALandscapeThatLoadedBeforeTheLastWent() {
        val context = openSky()
        context.weather.wind.speed.value = 8f

        val first = AmbientSoundController(context, DynamicWindModel())
        first.start()
        // The reverse order: the next controller starts while the first still runs, and the first
        // stopping afterwards must not silence the wind the second one wants.
        val next = AmbientSoundController(context, DynamicWindModel())
        next.start()
        first.stop()
        assertTrue(sounds.getSound("wind.ogg").isPlayingAllowedFlag())
        next.stop()
    }

    @Test
    fun theRainStopsWithItsLandscape() {
        val context = openSky()
        context.weather.sky.precipitation.mode = "rain"
        context.weather.sky.precipitation.intensity = "heavy"

        val controller = AmbientSoundController(context, DynamicWindModel())
        controller.start()
        val rain = sounds.getSound("rain.ogg")
        // Stopping the only controller must withdraw permission for its rain loop.
        controller.stop()
        assertFalse(rain.isPlayingAllowedFlag())
    }

    @Test
    @Config(shadows = [AssetSoundPool::class])
    fun theRainAndWindOfAPausedLandscapeAreSilent() {
        val context = openSky()
        context.weather.sky.precipitation.mode = "rain"
        context.weather.sky.precipitation.intensity = "heavy"
        context.weather.wind.speed.value = 8f

        val controller = AmbientSoundController(context, DynamicWindModel())
        controller.start()
        controller.setMuted(true)
        // The idle lets the controller's load request reach the shadow pool, so
        // AssetSoundPool.last is set. The loaded notification comes only after muting, and a muted
        // controller must not play what it loaded.
        ShadowLooper.idleMainLooper()
        val pool = checkNotNull(AssetSoundPool.last)
        pool.notifyPathLoaded("OggS", true)
        ShadowLooper.idleMainLooper()
        assertFalse(pool.wasPathPlayed("OggS"))
        controller.stop()
    }

    /** The village's far hens, cows, roosters and goats (mp3 samples, unlike the loops) are heard while it plays. */
    @Test
    @Config(shadows = [AssetSoundPool::class])
    fun theFarmAnimalsOfAPlayingLandscapeAreHeard() {
        val controller = AmbientSoundController(openSky(), DynamicWindModel())
        controller.setMuted(false)
        controller.start()
        // 25 s of looper time gives the controller's timer room to ask for a farm-animal sample
        // before the pool reports it loaded.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        val pool = checkNotNull(AssetSoundPool.last)
        // ISO-8859-1 turns each of the four bytes into one character, so the path keeps those
        // bytes unchanged.
        val mp3 = String(byteArrayOf(-1, -13, 64, -60), Charsets.ISO_8859_1)
        pool.notifyPathLoaded(mp3, true)
        ShadowLooper.idleMainLooper()
        assertTrue(pool.wasPathPlayed(mp3))
        controller.stop()
    }

    @Test
    fun theRainThatStartsInAPausedLandscapeIsSilent() {
        val context = openSky()
        context.weather.sky.precipitation.mode = "rain"
        context.weather.sky.precipitation.intensity = "heavy"

        val controller = AmbientSoundController(context, DynamicWindModel())
        // Muting before start means the rain loop begins at volume 0 rather than being turned down
        // afterwards.
        controller.setMuted(true)
        controller.start()
        assertEquals(0f, sounds.getSound("rain.ogg").volume)
        controller.stop()
    }
}
