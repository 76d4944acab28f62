package app.landscape2

import android.app.Application
import ambience.FireSmoke
import app.balloon.BalloonSpawner
import app.sound.AndroidSoundManager
import color.ColorTransforms
import app.village.chicken.ChickenActor
import core.AppHolder
import geom.Vector2
import landscape.element.BirdElement
import landscape.element.GroundImageElement
import landscape.element.SeasonBookBase
import landscape.element.SideContainersLayer
import landscape.element.SnowGroundBook
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import particles.SmokeSprite
import quanevik.QuaneVikItem
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import support.CrashlyticsService
import time.TimeUtils
import app.services.CrashlyticsFacade
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeDescription
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VillageLandscapeTest {
    @get:Rule
    val local = LocalServerRule()

    private val id = NativeLandscapeIds.ID_LANDSCAPE_VILLAGE
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
    })
    private val village = HouseLandscape()
    private lateinit var momentModel: MomentModel

    @After
    fun close() {
        renderer.dispose()
        momentModel.dispose()
        momentModel.location.dispose()
        LandscapeInfoCollection.remove(id)
        ShadowLooper.idleMainLooper()
    }

    private fun openVillage(width: Int = 800, height: Int = 600): OpenLandscapeTask {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        renderer.setSize(width, height)
        val shared = (renderer.stage as LandscapeStage).textureRepo.loadTask
        shared.start()
        val text = RuntimeEnvironment.getApplication().assets.open("landscape/village2/manifest.json").bufferedReader().use { it.readText() }
        val info = NativeLandscapeDescription(text).createInfo()
        info.addView(LandscapeViewInfo(info))
        LandscapeInfoCollection.put(info)
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:3117735")
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3117735")
        momentModel = MomentModel(location, "test")
        val nest = LandscapeNest(LandscapeContext(renderer, momentModel, 1f))
        nest.context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        nest.context.getLandscapeRegistry().putBuilder(id) { village }
        nest.setSize(width.toFloat(), height.toFloat())
        renderer.stage.addChild(nest)
        val task = OpenLandscapeTask(nest, id)
        task.start()
        // On a busy machine the season art can come after its 2 s preload; the tests look at its parts.
        while (!task.isFinished || !shared.isFinished || (village.life.parent as SeasonBookBase).seasonId == null) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        return task
    }

    /**
     * The day's season changes, and the book loads its tree again (every season falls back to
     * summer), as at the app's start once the season is known; the life part leaves the old tree.
     */
    private fun changeSeason(): SeasonBookBase {
        val book = village.life.parent as SeasonBookBase
        momentModel.day.debugSeasonId = if (book.seasonId == "winter") "spring" else "winter"
        var time = 1000L
        while (book.seasonId != momentModel.day.getSeasonId() && time < 60_000L) {
            time += 100
            renderer.renderFrame(time)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        return book
    }

    @Test
    fun openedOnStageTheVillageHangsItsPartsInItsSeasonArt() {
        val task = openVillage()
        val book = changeSeason()

        assertTrue(task.isSuccess)
        // The ground is the shown tree's image; the balloons and the birds are put just behind it.
        val ground = book.children.filterIsInstance<GroundImageElement>().single().dob
        assertTrue(ground is Sprite2)
        assertSame(book.dob, ground!!.parent!!.parent)
        val art = ground.parent!!.children
        val balloons = book.children.filterIsInstance<BalloonSpawner>().single().dob
        val birds = book.children.filterIsInstance<BirdElement>().single().dob
        assertEquals(listOf(balloons, birds, ground), art.subList(art.indexOf(ground) - 2, art.indexOf(ground) + 1))
        // The life part takes the yard's art in: the apple tree stands by the pond's top.
        val life = village.life.getContainer().children
        val tree = village.life.children.filterIsInstance<QuaneVikItem>().single().dob
        assertEquals("pond_top", life[life.indexOf(tree) + 1].name)
        // The life part left the old tree and came back with characters of its own, not disposed ones.
        assertFalse(village.life.getDog().isDisposed)
    }

    @Test
    fun theVillageStillHasItsChickensAfterItsSeasonArtIsLoadedAgain() {
        openVillage()
        changeSeason()
        val chickens = ArrayList<ChickenActor>()
        village.life.chickenManager.forEachChicken { chickens.add(it) }
        // The rooster and three or four hens, none of them the disposed ones of the old tree.
        assertTrue("${chickens.size} chickens", chickens.size >= 4)
        assertTrue(chickens.none { it.actor.isDisposed })
    }

    @Test
    fun aPinchOnTheVillageZoomsItsGroundWithTheHorizonPart() {
        openVillage()
        val book = village.life.parent as SeasonBookBase
        val ground = book.children.filterIsInstance<GroundImageElement>().single().dob!!
        val horizon = village.model.horizonPart.getContainer()
        renderer.renderFrame(1000L)
        val before = horizon.globalToLocal(ground.localToGlobal(Vector2(0f, 0f)))
        // A pinch out zooms the picture about the screen's foot, as TouchScrollController does.
        village.model.zoomAt(1.5f, 400f, 600f)
        renderer.renderFrame(1100L)
        val after = horizon.globalToLocal(ground.localToGlobal(Vector2(0f, 0f)))
        assertEquals(before.x, after.x, 1f)
        assertEquals(before.y, after.y, 1f)
    }

    @Test
    fun theVillageAttachesItsRootPartWithNoCrashReport() {
        val reported = ArrayList<String?>()
        CrashlyticsFacade.setCrashlytics(object : CrashlyticsService {
            override fun log(s: String) {}
            override fun recordException(e: Throwable) { reported.add(e.message) }
            override fun setBoolean(key: String, value: Boolean) {}
            override fun setFloat(key: String, value: Float) {}
            override fun setInt(key: String, value: Int) {}
            override fun setLong(key: String, value: Long) {}
            override fun setString(key: String, value: String?) {}
            override fun sendUnsentReports() {}
        })
        openVillage()
        assertTrue(village.rootPart.attached)
        assertFalse(reported.toString(), "parent is null" in reported)
    }

    @Test
    fun onAPhoneTheVillagesGroundAndPathAreOnScreenBelowTheHorizon() {
        openVillage(1080, 1920)
        renderer.renderFrame(1000L)
        val horizon = village.model.horizonY
        val book = village.life.parent as SeasonBookBase
        val ground = book.children.filterIsInstance<GroundImageElement>().single().dob!!.localToGlobal(Vector2(0f, 0f)).y
        // Where a character stands on the path graph's node nearest the eye, as WalkingActor projects it.
        val projector = village.model.projector
        val z = village.life.navGraph.getNodes().values.minOf { it.position().y }
        val path = village.life.getContainer().localToGlobal(Vector2(0f, projector.projectY(0f, z))).y
        // The sky meets the ground at the projector's horizon, and the path lies on the ground, on the screen.
        assertEquals(horizon, ground, 2f)
        assertTrue("horizon $horizon, path $path", horizon > 0f && path > horizon && path < 1920f)
    }

    @Test
    fun grandpaAndGrandmaStandInTheViewBeforeTheirFirstScene() {
        openVillage(1080, 1920)
        var time = 1000L
        repeat(20) {
            time += 100
            renderer.renderFrame(time)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        for (actor in listOf(village.life.grandpaActor, village.life.grandmaActor)) {
            val p = actor.localToGlobal(Vector2(0f, 0f))
            assertTrue("${actor.name} at ${p.x},${p.y}", p.x in 0f..1080f && p.y in 0f..1920f)
        }
    }

    /** The village's pond freezes in winter only: in summer it is open water, for grandpa's swim. */
    @Test
    fun theVillagesPondIsOpenInSummerAndFrozenInWinter() {
        openVillage()
        val pond = (village.life.parent as SeasonBookBase).children.filterIsInstance<PondWater>().single()
        momentModel.day.debugSeasonId = "summer"
        assertFalse(pond.isFrozen())
        momentModel.day.debugSeasonId = "winter"
        assertTrue(pond.isFrozen())
    }

    /** The wind ripples the village's pond whichever way it blows: an east wind as a west one. */
    @Test
    fun anEastWindRipplesThePondAsAWestWindDoes() {
        openVillage()
        val pond = (village.life.parent as SeasonBookBase).children.filterIsInstance<PondWater>().single()
        var frameMs = 2000L
        fun intensity(from: Float): Float {
            momentModel.weather.wind.speed.value = 10f
            momentModel.weather.wind.direction.value = from
            momentModel.requestDelta().weather = true
            momentModel.apply()
            frameMs += 1000
            renderer.renderFrame(frameMs)
            return checkNotNull(pond.getWaterRenderer().getSheet()).intensity
        }
        val west = intensity(270f)

        assertEquals(west, intensity(90f), 0.001f)
        assertTrue("$west", west > 0.5f)
    }

    /**
     * The village's foreground burdocks lean the way the wind blows: to the left in an east wind.
     * The placeholder art's side containers are empty, so one burdock is put in the left one.
     */
    @Test
    fun anEastWindLeansTheForegroundToTheLeft() {
        openVillage()
        val foreground = village.model.rootPart.children.filterIsInstance<SideContainersLayer>().single()
        val burdock = Sprite2(null)
        (foreground.getContainer().getChildByName("container_left_mc") as rs.lib.mp.pixi.DisplayContainer).addChild(burdock)
        foreground.detach()
        foreground.attach()
        village.setPlay(true)
        momentModel.weather.wind.speed.value = 10f
        momentModel.weather.wind.direction.value = 90f
        momentModel.requestDelta().weather = true
        momentModel.apply()
        renderer.renderFrame(3000)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        assertTrue("${burdock.rotation}", burdock.rotation < 0f)
    }

    /** At nightfall the village's road darkens with the rest of the ground. */
    @Test
    fun theVillagesRoadDarkensAtNight() {
        openVillage()
        val road = (village.life.parent as SeasonBookBase).children.filterIsInstance<SnowGroundBook>().first { it.dob?.name == "road" }
        var frameMs = 0L
        fun tintAt(hour: Int): List<Float> {
            momentModel.moment.localTime = java.time.LocalDateTime.of(2026, 6, 21, hour, 0).toEpochSecond(java.time.ZoneOffset.UTC) * 1000
            momentModel.moment.apply()
            core.Platform.mainThreadController().deferrer.scheduleApply()
            ShadowLooper.idleMainLooper()
            // The ticker's time only moves on: a frame back in time would walk the chickens backwards.
            frameMs += 1000
            renderer.renderFrame(frameMs)
            return road.dob!!.colorTransform!!.toList()
        }
        val day = tintAt(12)
        assertFalse(momentModel.isNight())
        val night = tintAt(0)
        assertTrue(momentModel.isNight())
        assertTrue("$night", night != day)
    }

    /** The stove's smoke goes when its fire goes out while the village is paused (the app left at 9:59, back at 10:01). */
    @Test
    fun theStovesSmokeIsGoneWhenItsFireWentOutWhileTheVillageWasPaused() {
        openVillage()
        val plume = village.house.children.filterIsInstance<FireSmoke>().single().getContainer().children.filterIsInstance<SmokeSprite>().single()
        val day = TimeUtils.startOfDay(momentModel.moment.localTime) - (momentModel.moment.localTime - TimeUtils.now())
        TimeUtils.setCurrentTime(day + 9 * TimeUtils.HOUR_MS + 59 * TimeUtils.MINUTE_MS)
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        village.setPlay(true)
        renderer.renderFrame(2000L)
        assertTrue(plume.children.isNotEmpty())
        village.setPlay(false)
        TimeUtils.setCurrentTime(day + 10 * TimeUtils.HOUR_MS + 2 * TimeUtils.MINUTE_MS)
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        village.setPlay(true)
        renderer.renderFrame(3000L)
        TimeUtils.setCurrentTime(0L)
        assertEquals(0, plume.children.size)
    }

    /** At night the pond's reflection is drawn in the light at its depth, once. */
    @Test
    fun atNightThePondsReflectionIsLitOnce() {
        openVillage()
        val pond = (village.life.parent as SeasonBookBase).children.filterIsInstance<PondWater>().single()
        momentModel.moment.localTime = java.time.LocalDateTime.of(2026, 6, 21, 23, 0).toEpochSecond(java.time.ZoneOffset.UTC) * 1000
        momentModel.moment.apply()
        core.Platform.mainThreadController().deferrer.scheduleApply()
        ShadowLooper.idleMainLooper()
        renderer.renderFrame(2000L)
        val light = ColorTransforms.create()
        village.context.computeColorTransform(light, pond.reflectionDepth, "ground")
        val reflection = checkNotNull(pond.getWaterRenderer().getReflectionSheet())
        assertTrue(momentModel.isNight())
        assertArrayEquals(light.copyOf(3), (reflection.compositeColorTransform ?: reflection.colorTransform)!!.copyOf(3), 0.001f)
    }
}
