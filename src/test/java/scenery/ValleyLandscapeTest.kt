package scenery

import android.app.Application
import app.balloon.BalloonSpawner
import android.view.MotionEvent
import app.sound.AndroidSoundManager
import beam.BeamPart
import core.AppHolder
import landscape.element.ChimneySmokeElement
import landscape.element.PartContainer
import landscape.element.StaticObjectPart
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import egghunt.EggActor
import geom.Vector2
import input.TouchMotionEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.gl.effect.sheep.Sheep
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeDescription
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.util.concurrent.TimeUnit
import time.TimeUtils
import kotlin.math.abs
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValleyLandscapeTest {
    private val id = NativeLandscapeIds.NATIVE_ID_PREFIX + "valley"
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
    })
    private val valley = ValleyLandscape()
    private lateinit var momentModel: MomentModel

    @After
    fun close() {
        renderer.dispose()
        momentModel.dispose()
        momentModel.location.dispose()
        LandscapeInfoCollection.remove(id)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Opens the valley from its packaged manifest on a stage, with the shared landscape art
     * (balloons, water) that the window's preload loads.
     */
    private fun openValley(eggHunt: Boolean = false, artAfterItsPreload: Boolean = false): OpenLandscapeTask {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        renderer.setSize(800, 600)
        val shared = (renderer.stage as LandscapeStage).textureRepo.loadTask
        shared.start()
        while (!shared.isFinished) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        val text = RuntimeEnvironment.getApplication().assets.open("landscape/valley/manifest.json").bufferedReader().use { it.readText() }
        val info = NativeLandscapeDescription(text).createInfo()
        info.addView(LandscapeViewInfo(info))
        LandscapeInfoCollection.put(info)
        momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val nest = LandscapeNest(LandscapeContext(renderer, momentModel, 1f))
        nest.context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        nest.context.eggHunt.setEnabled(eggHunt)
        nest.context.getLandscapeRegistry().putBuilder(id) { valley }
        nest.setSize(800f, 600f)
        renderer.stage.addChild(nest)
        val task = OpenLandscapeTask(nest, id)
        task.start()
        // On a busy machine the season art can come after its 2 s preload; the tests look at its parts.
        while (!task.isFinished || !artAfterItsPreload && valley.model.rootPart.children.filterIsInstance<PartContainer>().single().seasonId == null) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // With the art late, the clock runs past the season art's 2 s preload before it comes.
            if (!artAfterItsPreload) Thread.sleep(10)
        }
        nest.setPlay(true)
        renderer.renderFrame(1000)
        return task
    }

    @Test
    fun valleyBuildsItsPartsAndLaunchesBalloonsOutsideTheMiddleBand() {
        val task = openValley()
        renderer.renderFrame(2000)

        assertTrue(task.isSuccess)
        val parts = valley.model.rootPart.children.filterIsInstance<PartContainer>().single().children
        assertEquals(28, parts.size)
        assertTrue(parts[1] is FirLayer && parts.any { it is WindMillPart } && parts.any { it is VillagePart })
        // BalloonSpeed starts 40% of the balloons in 0..350 and the rest in 650..1280.
        val balloons = parts.filterIsInstance<BalloonSpawner>().single()
        val xs = List(200) { balloons.host.randomX() / valley.model.stageScale }
        assertTrue(xs.all { it in 0f..350f || it in 650f..1280f })
        assertTrue(xs.any { it < 350f } && xs.any { it > 650f })
    }

    @Test
    fun openedOnStageTheValleyShowsItsSeasonArtWithFirsAndGrazingSheep() {
        val task = openValley()

        assertTrue(task.isSuccess)
        // The season book's tree holds the parts' art: the three firs are built from it.
        val book = valley.model.rootPart.children.filterIsInstance<PartContainer>().single()
        assertTrue(book.isAttached && book.children.all { it.isAttached })
        val firs = book.children.filterIsInstance<FirLayer>().single().dob as DisplayContainer
        assertEquals(listOf("treeSmall", "treeMedium", "treeBig"), firs.children.map { it.name })
        // Outside winter the sheep graze, and move over the frames.
        val sheep = (book.children.filterIsInstance<SheepLayer>().single().dob as DisplayContainer).children.filterIsInstance<Sheep>()
        assertTrue(sheep.isNotEmpty())
        val x = sheep.map { it.worldX }
        for (t in 2..20) renderer.renderFrame(t * 1000L)
        assertTrue(sheep.map { it.worldX } != x)
    }

    /**
     * On a slow device the valley opens when its season art's preload times out, before the art has
     * come: its parts wait for the art and are built from it once it comes.
     */
    @Test
    fun theValleysArtComingAfterItsOpenBuildsItsFirsThen() {
        val task = openValley(artAfterItsPreload = true)
        val book = valley.model.rootPart.children.filterIsInstance<PartContainer>().single()
        assertTrue(task.isSuccess)
        for (i in 0 until 100) {
            if (book.children.all { it.isAttached }) break
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }

        val firs = book.children.filterIsInstance<FirLayer>().single().dob as DisplayContainer
        assertEquals(listOf("treeSmall", "treeMedium", "treeBig"), firs.children.map { it.name })
    }

    /**
     * The valley's snowman stands in winter only: a summer day hides it.
     */
    @Test
    fun theValleysSnowmanIsHiddenInSummer() {
        openValley()

        val parts = valley.model.rootPart.children.filterIsInstance<PartContainer>().single().children
        val snowman = parts.filterIsInstance<StaticObjectPart>().single()
        assertEquals("summer", valley.context.seasonModel.seasonId)
        assertFalse(snowman.dob!!.isVisible)
    }

    /** The valley's beam of light falls from its source at (312, 508), its 40 wide centred there. */
    @Test
    fun theValleysBeamFallsFromItsSource() {
        openValley()

        val beam = valley.model.rootPart.children.filterIsInstance<PartContainer>().single().children.filterIsInstance<BeamPart>().single()
        val s = valley.model.stageScale
        assertEquals(Vector2(292f * s, 508f * s).toString(), Vector2(beam.dob!!.x, beam.dob!!.y).toString())
    }

    /**
     * At Easter the valley hides its egg at the windmill, where the picture shows it to be found.
     */
    @Test
    fun atEasterTheValleysEggLiesAtTheWindmillOnScreen() {
        openValley(eggHunt = true)

        val egg = findEgg(valley.model.rootPart.getContainer())!!
        val p = egg.localToGlobal(Vector2(0f, 0f))
        assertTrue("egg at $p", p.x in 0f..800f && p.y in 0f..600f)
        // the foot of the windmill's body (30x80, its centre at x 15)
        val foot = (egg.parent as DisplayContainer).getChildByName("body")!!.localToGlobal(Vector2(15f, 80f))
        assertEquals(foot.toString(), p.toString())
    }

    private fun findEgg(d: DisplayObject): EggActor? =
        d as? EggActor ?: (d as? DisplayContainer)?.children?.firstNotNullOfOrNull { findEgg(it) }

    /**
     * Play again after a finished hunt hides the eggs anew: the valley's found egg shows again.
     */
    @Test
    fun playAgainShowsTheFoundEggAgain() {
        openValley(eggHunt = true)
        val egg = findEgg(valley.model.rootPart.getContainer())!!
        val hunt = valley.context.eggHuntModel
        val p = egg.localToGlobal(Vector2(0f, 0f))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            renderer.stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, p.x, p.y, 0), 0L), 0L)
        }
        assertTrue(hunt.getEgg(5).isFound)
        assertFalse(egg.isVisible)

        hunt.restart()
        assertTrue(egg.isVisible)
    }

    /**
     * The valley's firs lean with the wind's direction: a wind from the east blows them to the left.
     */
    @Test
    fun anEastWindBlowsTheFirsToTheLeft() {
        openValley()
        momentModel.weather.wind.speed.value = 8f
        momentModel.weather.wind.direction.value = 90f
        valley.context.invalidateAll()
        renderer.renderFrame(3000)

        assertTrue("wind ${valley.windModel.getCurrentSpeed()}", valley.windModel.getCurrentSpeed() < 0f)
    }

    /**
     * A new weather report turns the firs' wind: the wind model follows a weather change.
     */
    @Test
    fun theFirsFollowTheWindOfANewReport() {
        openValley()
        momentModel.weather.wind.speed.value = 8f
        momentModel.weather.wind.direction.value = 270f
        momentModel.requestDelta().weather = true
        momentModel.apply()
        renderer.renderFrame(3000)

        assertTrue("wind ${valley.windModel.getCurrentSpeed()}", valley.windModel.getCurrentSpeed() > 0f)
    }

    /**
     * Gusts swing the firs wider whichever way the wind blows: an east wind of 8 m/s gusting to
     * 15 swings them more than 1 m/s off its speed.
     */
    @Test
    fun gustsOfAnEastWindSwingTheFirsWider() {
        openValley()
        momentModel.weather.wind.speed.value = 8f
        momentModel.weather.wind.gustsSpeed.value = 15f
        momentModel.weather.wind.direction.value = 90f
        valley.context.invalidateAll()
        renderer.renderFrame(3000)
        var swing = 0f
        for (i in 0 until 80) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            swing = max(swing, abs(valley.windModel.getCurrentSpeed() + 8f))
        }

        assertTrue("swing $swing", swing > 1f)
    }

    /** The far village's chimney smoke goes when its fire goes out: no plume stays still in the air. */
    @Test
    fun theChimneysSmokeGoesWhenItsFireGoesOut() {
        openValley()
        val parts = valley.model.rootPart.children.filterIsInstance<PartContainer>().single().children
        val chimney = parts.filterIsInstance<VillagePart>().single().children.filterIsInstance<ChimneySmokeElement>().single()
        val day = TimeUtils.startOfDay(momentModel.moment.localTime)
        var frameMs = 1000L
        fun at(hour: Float) {
            momentModel.moment.localTime = day + (hour * TimeUtils.HOUR_MS).toLong()
            momentModel.moment.apply()
            momentModel.apply()
            repeat(50) {
                frameMs += 100
                renderer.renderFrame(frameMs)
            }
        }
        // The morning fire is lit for at least half an hour between 7 and 10.
        assertTrue((28..40).any { at(it / 4f); chimney.smoke.isActive() })
        assertTrue(chimney.smoke.children.isNotEmpty())
        at(12f)
        assertEquals(0, chimney.smoke.children.size)
    }
}
