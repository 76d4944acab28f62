package app.effects

import android.app.Application
import android.view.MotionEvent
import input.TouchMotionEvent
import java.util.concurrent.TimeUnit
import app.sound.AndroidSoundManager
import astro.SunMoonStateComputer
import birds.BirdSprite
import color.ColorTransforms
import geom.Vector2
import gl.ShaderProgram
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Drawable2
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.nativeland.ocean.vessel.SailingVessel
import yo.nativeland.ocean.vessel.Titanic
import yo.nativeland.ocean.vessel.VesselBase
import yo.nativeland.ocean.vessel.YellowSubmarineVessel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OceanLandscapeTest {
    private companion object {
        const val OCEAN_MANIFEST = """{"name": "Ocean", "views": [{"id": "main",
            "water": {"type": "ocean", "color": "3a6f8f", "horizonLevel": 300}}]}"""
    }

    @get:Rule
    val local = LocalServerRule()

    private lateinit var renderer: MpPixiRenderer

    private fun openOcean(eggHunt: Boolean = false, manifestJson: String = OCEAN_MANIFEST, onStage: Boolean = false): Pair<OceanLandscape, OpenLandscapeTask> {
        // The ocean's art from the local server is uploaded as textures; no GL surface told the
        // limit here.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        renderer.setSize(800, 600)
        val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "ocean"
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject(manifestJson))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        // The app's start makes the HTTP client that the downloads from the local server take.
        YoModelHelper.initNetworking()
        // The stage's shared art (the egg among it), as the window's preload loads it.
        val shared = (renderer.stage as LandscapeStage).textureRepo.loadTask
        shared.start()
        // A place whose info the local server knows (the Titanic's schedule reads its time zone).
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:3060972")
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3060972")
        ShadowLooper.idleMainLooper()
        val context = LandscapeContext(renderer, MomentModel(location, "test"), 1f)
        context.mode = 4
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        // At Easter the window's preload switches the hunt on.
        context.eggHunt.setEnabled(eggHunt)
        val ocean = OceanLandscape()
        context.getLandscapeRegistry().putBuilder(id) { ocean }
        val nest = LandscapeNest(context)
        if (onStage) {
            nest.setSize(800f, 600f)
            renderer.stage.addChild(nest)
        }
        val task = OpenLandscapeTask(nest, id)
        task.start()
        // The preloads wait for downloads under timeouts: the main looper's clock keeps to the wall
        // clock so that the downloads from the local server end in time. The open ends at the
        // life part's 2 s timeout when its vessels' sprites come later; the tests need them.
        while (!task.isFinished || !shared.isFinished || !ocean.life.isAutoAttach()) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        return ocean to task
    }

    @Test
    fun oceanBuildsUnderAFixedViewAndTicks() {
        val (ocean, task) = openOcean()
        ocean.setPlay(true)
        renderer.renderFrame(1000)
        renderer.renderFrame(2000)
        assertTrue(task.isSuccess)
        assertSame(ocean.model.horizonPart, ocean.life.parent)
        // The ocean's view keeps the origin and zoom it set rather than fitting the screen.
        val view = ocean.model.compute()
        assertEquals(1f, view.scale, 0f)
        assertEquals(0f, view.pan.values[0], 0f)
        // Shown in mode 4, the sky takes the ocean's blue gradient.
        assertEquals(0xff487396.toInt(), ocean.getSkyTint().getValue()?.top)
        ocean.dispose()
    }

    @Test
    fun atEasterTheOceansEggFloatsUpAndATapFindsIt() {
        val (ocean, task) = openOcean(eggHunt = true)
        ocean.setPlay(true)
        // The window attaches what it shows; the life part is attached here on its own.
        ocean.life.attach()
        val t0 = System.currentTimeMillis()
        for (t in 0..10) renderer.renderFrame(t0 + t * 1000L)
        assertTrue(task.isSuccess)
        // The hunt's egg 15 dives and rises on the ocean; a tap finds it.
        val egg = ocean.life.getContainer().getChildByName("egg1") as EggHuntActor
        assertSame(ocean.context.eggHunt.getEgg(15), egg.egg)
        egg.tap(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, egg.screenX, egg.screenY, 0), 0L))
        assertTrue(egg.egg.isFound)
        ocean.dispose()
    }

    @Test
    fun theOceansEggShowsOnlyOnceItsFirstRiseHasPlacedIt() {
        val (ocean, _) = openOcean(eggHunt = true)
        ocean.setPlay(true)
        ocean.life.attach()
        val egg = ocean.life.getContainer().getChildByName("egg1") as EggHuntActor
        // It waits under water, out of sight, until it rises at a place on the sea.
        var shown = false
        val t0 = System.currentTimeMillis()
        for (t in 0..100) {
            renderer.renderFrame(t0 + t * 100L)
            assertTrue(!egg.isVisible || egg.worldZ > 0f)
            shown = shown || egg.isVisible
        }
        assertTrue(shown)
        ocean.dispose()
    }

    @Test
    fun aFoundOceanEggStaysOutOfSight() {
        val (ocean, _) = openOcean(eggHunt = true)
        ocean.setPlay(true)
        ocean.life.attach()
        val egg = ocean.life.getContainer().getChildByName("egg1") as EggHuntActor
        val t0 = System.currentTimeMillis()
        var t = 0
        while (!egg.isVisible) renderer.renderFrame(t0 + ++t * 100L)
        egg.tap(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, egg.screenX, egg.screenY, 0), 0L))
        // Its dives and rises go on unseen.
        repeat(200) {
            renderer.renderFrame(t0 + ++t * 100L)
            assertTrue(egg.egg.isFound && !egg.isVisible)
        }
        ocean.dispose()
    }

    @Test
    fun vesselsCrossTheOceanInTheirTime() {
        // The packaged ocean, whose view width the vessels' crossing times rest on.
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(manifestJson = packaged)
        ocean.setPlay(true)
        ocean.life.attach()
        val seen = HashMap<VesselBase, MutableSet<Float>>()
        val t0 = System.currentTimeMillis()
        for (t in 0..1200) {
            renderer.renderFrame(t0 + t * 100L)
            for (v in ocean.life.getContainer().children.filterIsInstance<VesselBase>()) seen.getOrPut(v) { HashSet() }.add(v.x)
        }
        // Two minutes bring a few vessels; one sails across over many frames and leaves.
        assertTrue(seen.size in 1..20)
        assertTrue(seen.any { (v, xs) -> v.parent == null && xs.size > 50 })
        ocean.dispose()
    }

    @Test
    fun aWhaleThatJumpsLeavesTheSeaAgain() {
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(manifestJson = packaged, onStage = true)
        ocean.setPlay(true)
        val life = ocean.life.getContainer()
        // The debug key's random animal, until the whale's profile (the longest animal) jumps.
        fun whale() = life.children.firstOrNull { it is OceanAnimal && it.info.length == 20 }
        while (whale() == null) ocean.life.spawnRandomAnimal()
        val whale = checkNotNull(whale())
        val t0 = System.currentTimeMillis()
        for (t in 1..600) renderer.renderFrame(t0 + t * 100L)
        assertNull(whale.parent)
        ocean.dispose()
    }

    @Test
    fun onAMondayBeforeSunriseTheTitanicSails() {
        // Monday 15 June 2026, 3:20 in Bratislava (+1): before the sun rises there at 3:52.
        TimeUtils.setCurrentTime(TimeUtils.toMillis(2026, 6, 15, 2, 20, 0))
        try {
            val (ocean, _) = openOcean()
            // played as the landscape nest plays it
            ocean.context.setPlay(true)
            ocean.setPlay(true)
            ocean.life.attach()
            assertTrue(ocean.life.getContainer().children.any { it is Titanic })
            ocean.dispose()
        } finally {
            TimeUtils.setCurrentTime(0L)
        }
    }

    @Test
    fun theTitanicSinksToTheSoundTheOceanDownloadedForIt() {
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(manifestJson = packaged)
        ocean.setPlay(true)
        ocean.life.attach()
        ocean.life.spawnTitanic(false)
        // It meets the iceberg within seconds and goes down.
        val t0 = System.currentTimeMillis()
        for (t in 1..300) renderer.renderFrame(t0 + t * 100L)
        ShadowLooper.idleMainLooper()
        val sink = checkNotNull(ocean.resultFile).path
        val pool = shadowOf((ocean.context.soundManager as AndroidSoundManager).pool.native)
        pool.notifyPathLoaded(sink, true)
        ShadowLooper.idleMainLooper()
        assertTrue(pool.wasPathPlayed(sink))
        ocean.dispose()
    }

    /** The packaged ocean on the stage, playing, with the Titanic sent 10 s ago: it has met its iceberg and sinks. */
    private fun titanicSinking(t0: Long): Pair<OceanLandscape, Titanic> {
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(manifestJson = packaged, onStage = true)
        ocean.setPlay(true)
        ocean.life.spawnTitanic(false)
        for (t in 1..100) renderer.renderFrame(t0 + t * 100L)
        return ocean to ocean.life.getContainer().children.filterIsInstance<Titanic>().single()
    }

    @Test
    fun theTitanicsSinkingSoundStopsWhenTheOceanIsLeft() {
        val (ocean, _) = titanicSinking(System.currentTimeMillis())
        val pool = (ocean.context.soundManager as AndroidSoundManager).pool
        val sink = checkNotNull(ocean.resultFile).path
        assertTrue(pool.getSound(sink).isPlayingAllowedFlag())
        // Another landscape picked: the window's nest detaches the ocean and disposes it.
        val nest = ocean.parent as LandscapeNest
        nest.setLandscape(nest.defaultLandscape)
        assertFalse(pool.getSound(sink).isPlayingAllowedFlag())
    }

    @Test
    fun theTitanicStopsSinkingWhileTheOceanIsPaused() {
        val t0 = System.currentTimeMillis()
        val (ocean, titanic) = titanicSinking(t0)
        ocean.setPlay(false)
        val tilt = titanic.rotation
        for (t in 101..150) renderer.renderFrame(t0 + t * 100L)
        assertTrue(tilt < 0f)
        assertEquals(tilt, titanic.rotation, 0f)
        ocean.dispose()
    }

    @Test
    fun onStageTheOceansYachtAndEggStandOnTheSeaBelowTheHorizon() {
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(eggHunt = true, manifestJson = packaged, onStage = true)
        ocean.setPlay(true)
        val life = ocean.life.getContainer()
        val egg = life.getChildByName("egg1") as EggHuntActor
        // The opening yacht, 800 deep.
        val yacht = life.children.filterIsInstance<SailingVessel>().first { it.worldZ == 800f }
        val t0 = System.currentTimeMillis()
        var t = 0
        while (t < 30 || !egg.isVisible) renderer.renderFrame(t0 + ++t * 100L)
        // Both float on the sea between the view's horizon and the screen's foot, at about their
        // own size (the egg is drawn twice its size); a tap where the egg shows finds it.
        for (actor in listOf(yacht, egg)) {
            val p = actor.localToGlobal(Vector2(0f, 0f))
            assertTrue(p.y > ocean.model.horizonY && p.y < 600f)
            assertTrue(actor.scaleY in 0.5f..3f)
        }
        val r = checkNotNull(egg.hitRect)
        val p = egg.localToGlobal(Vector2(r.x + r.width / 2, r.y + r.height / 2))
        assertTrue(p.x in 0f..800f && p.y in 0f..600f)
        assertSame(egg, renderer.stage.renderQueue.hitTest(p.x, p.y))
        egg.tap(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, p.x, p.y, 0), 0L))
        assertTrue(egg.egg.isFound)
        ocean.dispose()
    }

    @Test
    fun seagullsThatComeByDayFlyAboveTheOceansHorizon() {
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(manifestJson = packaged, onStage = true)
        ocean.setPlay(true)
        val momentModel = ocean.context.momentModel
        var time = System.currentTimeMillis()
        fun at(hour: Int) {
            momentModel.moment.gmt = TimeUtils.toMillis(2024, 6, 15, hour, 0, 0)
            momentModel.requestDelta().moment = true
            momentModel.apply()
            repeat(5) {
                renderer.renderFrame(time)
                time += 100
                ShadowLooper.idleMainLooper()
            }
        }
        // The night has no birds; by day the flock comes to the sea laid out on the screen.
        at(0)
        val birds = ocean.model.horizonPart.getContainer().getChildByName("birds") as DisplayContainer
        at(10)
        val flock = birds.children.filterIsInstance<BirdSprite>().single()
        val y = flock.localToGlobal(Vector2(0f, 0f)).y
        assertTrue(y > 0f && y < ocean.model.horizonY)
        ocean.dispose()
    }

    /** The packaged ocean on the stage, its water drawn once; the program the water drew with. */
    private fun drawnWater(): Pair<OceanLandscape, ShaderProgram> {
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(manifestJson = packaged, onStage = true)
        ocean.setPlay(true)
        renderer.renderFrame(System.currentTimeMillis())
        ocean.waterLayer.render(renderer, floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
        return ocean to Drawable2::class.java.getDeclaredField("shader").apply { isAccessible = true }.get(ocean.waterLayer) as ShaderProgram
    }

    @Test
    fun theOceansSeaMeetsTheSkyAtThePicturesHorizon() {
        val (ocean, shader) = drawnWater()
        // The sea's far fog lies on its horizon, a window y counted from the foot as GL does.
        assertEquals(600f - ocean.model.horizonY - 1f, checkNotNull(shader.uniforms["fog_params2"])[2], 1f)
        ocean.dispose()
    }

    @Test
    fun aSunSettingOnTheOceansHorizonShinesOnItsSea() {
        val (ocean, shader) = drawnWater()
        // The sun on the picture's horizon, its top above it, lights the sea rather than the moon.
        ocean.model.skyRenderer.setSun(SunMoonStateComputer.SunState(0.0, 270.0))
        ocean.waterLayer.render(renderer, floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
        assertEquals(1f, checkNotNull(shader.uniforms["ambient"])[3], 0f)
        ocean.dispose()
    }

    /** The packaged ocean on the stage, the yellow submarine sent and [frames] frames rendered from [t0]. */
    private fun submarineAtSea(t0: Long, frames: Int): Pair<OceanLandscape, YellowSubmarineVessel> {
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(manifestJson = packaged, onStage = true)
        ocean.setPlay(true)
        ocean.life.onCommand("yellowSubmarine")
        for (t in 0..frames) renderer.renderFrame(t0 + t * 100L)
        return ocean to ocean.life.getContainer().children.filterIsInstance<YellowSubmarineVessel>().single()
    }

    @Test
    fun aVesselSailsAtADepthOfItsRange() {
        val (ocean, submarine) = submarineAtSea(System.currentTimeMillis(), 30)
        // The yellow submarine's depths are 200 to 200: it sails on the sea below the horizon.
        assertEquals(200f, submarine.worldZ, 0f)
        val y = submarine.localToGlobal(Vector2(0f, 0f)).y
        assertTrue(y > ocean.model.horizonY && y < 600f)
        ocean.dispose()
    }

    @Test
    fun aVesselStandsStillWhileTheOceanIsPaused() {
        val t0 = System.currentTimeMillis()
        val (ocean, submarine) = submarineAtSea(t0, 10)
        ocean.setPlay(false)
        val x = submarine.screenX
        for (t in 11..30) renderer.renderFrame(t0 + t * 100L)
        assertEquals(x, submarine.screenX, 0.01f)
        ocean.dispose()
    }

    @Test
    fun aVesselDarkensWhenTheNightFalls() {
        val t0 = System.currentTimeMillis()
        val (ocean, submarine) = submarineAtSea(t0, 10)
        // Midnight in Bratislava
        val momentModel = ocean.context.momentModel
        momentModel.moment.gmt = TimeUtils.toMillis(2024, 6, 15, 22, 0, 0)
        momentModel.requestDelta().moment = true
        momentModel.apply()
        for (t in 11..20) renderer.renderFrame(t0 + t * 100L)
        ShadowLooper.idleMainLooper()
        assertTrue(momentModel.isNight())
        val night = ColorTransforms.create().also { ocean.context.computeColorTransform(it, submarine.worldZ) }
        assertTrue(checkNotNull(submarine.content.colorTransform).contentEquals(night))
        ocean.dispose()
    }

    @Test
    fun aPinchOnTheOceanZoomsItsVesselsWithTheSeaUnderThem() {
        val packaged = RuntimeEnvironment.getApplication().assets.open("landscape/ocean/manifest.json").reader().readText()
        val (ocean, _) = openOcean(manifestJson = packaged, onStage = true)
        ocean.setPlay(true)
        val yacht = ocean.life.getContainer().children.filterIsInstance<SailingVessel>().first { it.worldZ == 800f }
        val t0 = System.currentTimeMillis()
        renderer.renderFrame(t0)
        val onSea = ocean.waterLayer.globalToLocal(yacht.localToGlobal(Vector2(0f, 0f)))
        // A pinch out zooms the picture about the screen's foot, as TouchScrollController does.
        ocean.model.zoomAt(1.5f, 400f, 600f)
        renderer.renderFrame(t0 + 100L)
        val after = ocean.waterLayer.globalToLocal(yacht.localToGlobal(Vector2(0f, 0f)))
        assertEquals(onSea.y, after.y, 1f)
        assertEquals(onSea.x, after.x, 5f)
        ocean.dispose()
    }

    @Test
    fun theOceanOpensAgainOfflineFromTheFilesItDownloaded() {
        openOcean().first.dispose()
        // The device goes offline; what the ocean downloaded stays on it.
        local.server.stop()
        val (ocean, _) = openOcean()
        val t0 = System.currentTimeMillis()
        while (System.currentTimeMillis() < t0 + 2000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        // The landscape panel would show the load's error ("Network error") with its Retry.
        assertEquals(null, ocean.contentWatcher.error)
        ocean.dispose()
    }
}
