package app.providers

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import actor.WalkingHorsePart
import app.balloon.Balloon
import app.eltario.TownCarSpawner
import app.balloon.BalloonSpawner
import app.landscape.bridge.BridgeLandscape
import app.planes.Plane
import app.planes.PlaneTakeoffComponent
import app.planes.PlanesPart
import app.pumpkin.PumpkinActor
import app.street.vehicle.VehicleSymbol
import app.sound.AndroidSoundManager
import clouds.CloudsElement
import color.ColorTransforms
import core.Platform
import egghunt.EggActor
import geom.Vector2
import input.TouchMotionEvent
import landscape.actor.PassengerScript
import landscape.wheel.WheelLandscape
import landscape2.LandscapeStage
import landscape3.Landscape
import landscape3.LandscapeNest
import landscape3.LandscapePart
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import seating.SitScript
import town.Man
import town.TownLandscape
import street.GateLocation
import street.StreetLife
import welrivex.RandomStreetItems
import car.ItemSymbol
import train.Train
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit

/** The platform's time follows the looper's clock, so the frames' motion follows the looper. */
@Implements(Platform::class)
class LooperPlatformTime {
    companion object {
        @JvmStatic
        @Implementation
        fun time(): Long = SystemClock.uptimeMillis()
    }
}

/**
 * The scene landscapes opened from their ids and put on the stage, as the window does, then run
 * for a while of frames.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [LooperPlatformTime::class], instrumentedPackages = ["core"])
class SceneLandscapesTest {
    @get:Rule
    val local = LocalServerRule()

    private lateinit var renderer: MpPixiRenderer

    private fun open(id: String, path: String, eggHunt: Boolean = false, packaged: Boolean = false): Landscape {
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        renderer.setSize(1080, 1920)
        val context = LandscapeContext(renderer, MomentModel(Location(YoModel.locationManager, "test"), "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        // At Easter the window's preload switches the hunt on.
        context.eggHunt.setEnabled(eggHunt)
        ProviderRegistrar.registerProviders(context)
        val nest = LandscapeNest(context)
        val manifest = LandscapeManifest()
        val json = if (packaged) RuntimeEnvironment.getApplication().assets.open("$path/manifest.json").reader().readText()
            else """{"name": "$id", "views": [{"id": "main"}]}"""
        manifest.readJson(JsonHelper.parseObject(json))
        LandscapeInfoCollection.put(LandscapeInfo(id).also { it.manifest = manifest; it.localPath = path; it.defaultView })
        // The shared textures (the sky's atlas, the aircraft) that attaching draws from, as the window preloads them
        val textures = (renderer.stage as LandscapeStage).textureRepo.loadTask
        val task = OpenLandscapeTask(nest, id)
        for (t in listOf(textures, task)) {
            t.start()
            while (!t.isFinished) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
        }
        assertTrue(task.isSuccess)
        renderer.stage.addChild(nest)
        nest.setSize(1080f, 1920f)
        nest.validate()
        nest.landscape.setPlay(true)
        return nest.landscape
    }

    private var frames = 0

    private fun frame() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
        renderer.renderFrame(++frames * 100L)
    }

    /** Runs [seconds] of frames, calling [check] every second; art loads meanwhile. */
    private fun run(seconds: Int, check: () -> Unit) {
        for (i in 1..seconds * 10) {
            frame()
            if (i % 10 == 0) check()
        }
    }

    /** Runs frames until [ready], as long as the art takes to load (at most five minutes). */
    /** Selects the home gn:3530597 on [model]; the result sets its local hour on 21 June and renders a frame. */
    private fun atHome(model: MomentModel): (Int) -> Unit {
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3530597").also { it.clientItem = "test" }))
        model.location.select("gn:3530597")
        return { hour ->
            model.moment.localTime = LocalDateTime.of(2024, 6, 21, hour, 0).toEpochSecond(ZoneOffset.UTC) * 1000
            model.moment.apply()
            Platform.mainThreadController().deferrer.scheduleApply()
            frame()
        }
    }

    private fun runUntil(ready: () -> Boolean) {
        val end = System.currentTimeMillis() + 300_000
        while (!ready() && System.currentTimeMillis() < end) frame()
    }

    private fun <T> find(d: DisplayObject, type: Class<T>, out: MutableSet<T>) {
        if (type.isInstance(d)) out.add(type.cast(d))
        if (d is DisplayContainer) for (c in ArrayList(d.children)) find(c, type, out)
    }

    private fun <T> findPart(p: LandscapePart, type: Class<T>, out: MutableSet<T>) {
        if (type.isInstance(p)) out.add(type.cast(p))
        for (c in ArrayList(p.children)) findPart(c, type, out)
    }

    @Test
    fun trainsAndWalkersComeThroughTheStation() {
        val station = open("com.yowindow.station", "landscape/station")
        val trains = HashSet<Train>()
        val men = HashSet<Man>()
        val start = HashMap<Man, Float>()
        // The first train comes once the train collection's art has loaded.
        runUntil { find(station, Train::class.java, trains); trains.isNotEmpty() }
        run(120) {
            find(station, Train::class.java, trains)
            val now = HashSet<Man>()
            find(station, Man::class.java, now)
            for (m in now) start.putIfAbsent(m, m.worldX)
            men.addAll(now)
        }
        assertTrue(trains.any { it.isDisposed })
        assertTrue(men.any { it.worldX != start[it] })
        station.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** A walker who comes while no train stands in the station comes in at an end of its street (0 or 1800), not amid the platform. */
    @Test
    fun aStationWalkerWithNoTrainComesInAtAnEndOfItsStreet() {
        val station = open("com.yowindow.station", "landscape/station", packaged = true)
        val seen = HashSet<Man>()
        val came = ArrayList<Float>()
        for (i in 1..1200) {
            frame()
            val trains = HashSet<Train>().also { find(station, Train::class.java, it) }
            for (m in HashSet<Man>().also { find(station, Man::class.java, it) }) {
                if (seen.add(m) && m.script is PassengerScript && trains.isEmpty()) came.add(m.worldX)
            }
            if (came.size == 2) break
        }
        assertTrue("came in at x $came", came.size == 2 && came.all { it == 0f || it == 1800f })
        station.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** A train is drawn on its line, and one from the left stops at the station's stop (x 1165) inside the landscape and lets its passengers out. */
    @Test
    fun aTrainFromTheLeftStopsAtTheStationAndBringsPassengers() {
        val station = open("com.yowindow.station", "landscape/station", packaged = true)
        val trains = HashSet<Train>()
        runUntil { find(station, Train::class.java, trains); trains.isNotEmpty() }
        // The first train, sent rightward as half of them are, half full (six passengers).
        val train = trains.single()
        // Drawn at its own size, not at the street's depth 0, where the projector's scale is infinite.
        val at = train.locomotive!!.localToGlobal(Vector2(0f, 0f))
        assertTrue("scale ${train.scaleX}, locomotive at $at", Math.abs(train.scaleX) == 1f && !at.x.isNaN() && !at.y.isNaN())
        train.direction = 2
        train.x = 0f
        train.fill = 0.5f
        fun men() = HashSet<Man>().also { find(station, Man::class.java, it) }.size
        val before = men()
        runUntil { train.state == 3 || train.isDisposed }
        assertTrue("train at x ${train.x}, state ${train.state}", train.state == 3 && train.x <= station.model.landscapeWidth)
        frame()
        assertTrue(men() >= before + 6)
        station.dispose()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theStationsDoorsHaveTheirBacksShownByTheLight() {
        val station = open("com.yowindow.station", "landscape/station")
        run(1) {}
        val containers = HashSet<DisplayContainer>()
        find(station, DisplayContainer::class.java, containers)
        val backs = containers.filter { it.name?.endsWith("_back_day") == true }
        assertEquals(setOf("door1_back_day", "door2_back_day", "door3_back_day"), backs.map { it.name }.toSet())
        for (day in backs) {
            val night = day.requireParent().getChildByName(day.name!!.replace("_day", "_night"))
            assertTrue(day.isVisible != night.isVisible)
        }
        station.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** A walker whose way passes a bench with a free seat sits down on it, by the bench's chance. */
    @Test
    fun walkersPassingTheStationsBenchesSitDownOnThem() {
        val station = open("com.yowindow.station", "landscape/station")
        val street = HashSet<WheelLandscape>().also { findPart(station.rootPart, WheelLandscape::class.java, it) }.single()
        val walkers = HashSet<Man>()
        var sat = false
        run(300) {
            sat = sat || street.getMen().any { it.script is SitScript && it in walkers }
            street.getMen().filterTo(walkers) { it.script is PassengerScript }
        }
        assertTrue(sat)
        station.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** Runs two minutes of [landscape]'s street: cars drive across and out, walkers walk. */
    private fun assertStreetLife(landscape: Landscape) {
        val cars = HashSet<VehicleSymbol>()
        val men = HashSet<Man>()
        val start = HashMap<PhysicsActor, Float>()
        run(120) {
            val now = HashSet<PhysicsActor>()
            find(landscape, PhysicsActor::class.java, now)
            for (a in now) start.putIfAbsent(a, a.worldX)
            cars.addAll(now.filterIsInstance<VehicleSymbol>())
            men.addAll(now.filterIsInstance<Man>())
        }
        assertTrue(cars.any { it.isDisposed } && cars.any { it.worldX != start[it] })
        assertTrue(men.any { it.worldX != start[it] })
        landscape.dispose()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun carsAndWalkersGoAlongTheAmericanaStreet() {
        assertStreetLife(open("com.yowindow.americana", "landscape/americana"))
    }

    @Test
    fun carsAndWalkersGoAlongTheTownStreet() {
        assertStreetLife(open("com.yowindow.town", "landscape/town"))
    }

    /** Walkers go in at the americana's doors; a tap on each door still opens it. */
    @Test
    fun theAmericanasDoorsWalkersWentInAtStillOpenAtATap() {
        val americana = open("com.yowindow.americana", "landscape/americana", packaged = true)
        run(90) {}
        val life = (americana as TownLandscape).townView()
        val doors = listOf("pizza", "house2", "cafe1", "cafe2", "fineFoods", "shoes", "house0", "hotel", "house8").map { (life.findLocation(it) as GateLocation).door }
        for (door in doors) {
            val extent = Vector2()
            DisplayUtil.measureExtent(door.currentMc, extent)
            val p = door.currentMc.localToGlobal(Vector2(extent[0] / 2, extent[1] / 2))
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                renderer.stage.renderQueue.dispatch(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, p.x, p.y, 0), 0L), 0L)
            }
        }
        assertEquals(doors.size, doors.count { it.isOpen() })
        americana.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** With "have fun" on (its default), the town's street now and then brings its holiday car. */
    @Test
    fun theTownsStreetBringsItsHolidayCar() {
        val town = open("com.yowindow.town", "landscape/town", packaged = true)
        run(1) {}
        val life = HashSet<StreetLife>().also { findPart(town.rootPart, StreetLife::class.java, it) }.single()
        val items = RandomStreetItems(life)
        assertTrue(town.context.isHolidayMode())
        assertTrue(List(200) { items.createCar() }.any { it is ItemSymbol && it.kind == 1 })
        town.dispose()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aPlaneTakesOffAtTheAirport() {
        val airport = open("com.yowindow.airport", "landscape/airport")
        val planes = HashSet<Plane>()
        var climbed = false
        run(60) {
            findPart(airport.rootPart, Plane::class.java, planes)
            climbed = climbed || planes.any { it.attached && it.actor.rotation != 0f }
        }
        // It climbed, and has flown out of the scene.
        assertTrue(climbed && planes.any { it.parent == null })
        airport.dispose()
        ShadowLooper.idleMainLooper()
    }

    /**
     * A plane rolling when the airport pauses (the main menu opened over it) stops with it, its jet
     * silent, and rolls on from there when it plays again.
     */
    @Test
    fun aRollingPlaneAndItsJetStopWhileTheAirportIsPausedAndGoOnAfter() {
        val airport = open("com.yowindow.airport", "landscape/airport")
        val actors = HashSet<PhysicsActor>()
        runUntil { find(airport, PhysicsActor::class.java, actors); actors.isNotEmpty() }
        val plane = actors.first()
        val jet = checkNotNull(airport.context.soundManager).getSound("airport/jet_loop.ogg")
        airport.setPlay(false)
        val x = plane.worldX
        run(2) {}
        assertEquals(x, plane.worldX, 0.01f)
        assertFalse(jet.isPlayingAllowedFlag())
        airport.setPlay(true)
        frame()
        assertEquals(x, plane.worldX, 20f)
        airport.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** The town's walkers and cars stand still while the town is paused (the main menu opened over it). */
    @Test
    fun theTownsWalkersAndCarsStopWhileTheTownIsPaused() {
        val town = open("com.yowindow.town", "landscape/town")
        val men = HashSet<Man>()
        runUntil { find(town, Man::class.java, men); men.any { it.script is PassengerScript } }
        town.setPlay(false)
        val actors = HashSet<PhysicsActor>().also { find(town, PhysicsActor::class.java, it) }.associateWith { it.worldX }
        run(2) {}
        assertEquals(actors, actors.keys.associateWith { it.worldX })
        town.dispose()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun atEasterTheAmericanasEggsHideInTheStreetAndATapFindsOne() {
        val americana = open("com.yowindow.americana", "landscape/americana", eggHunt = true)
        val eggs = HashSet<EggActor>()
        find(americana, EggActor::class.java, eggs)
        val hunt = americana.context.eggHuntModel
        // Egg 11 behind the street's shadow, egg 12 behind the second line's house.
        val egg11 = eggs.single { it.egg === hunt.getEgg(11) }
        val egg12 = eggs.single { it.egg === hunt.getEgg(12) }
        assertEquals("welriVex", egg11.parent?.name)
        assertEquals("secondLine", egg12.parent?.name)
        assertTrue(egg11.isVisible && egg12.isVisible)
        // Each stands where it was placed, far as it is.
        assertEquals(870.35f, egg11.x, 0.01f)
        assertEquals(685.15f, egg12.x, 0.01f)
        // It takes taps over its own rect.
        assertTrue(egg12.isInteractive && egg12.hitTest(0f, 0f))
        egg12.tap(TouchMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, egg12.screenX, egg12.screenY, 0), 0L))
        assertTrue(hunt.getEgg(12).isFound && !egg12.isVisible)
        americana.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** The landscape's place becomes Mexico City at noon on Halloween: its pumpkins. */
    private fun halloweenPumpkins(americana: Landscape): Set<PumpkinActor> {
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:3530597")
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val model = americana.context.momentModel
        model.location.select("gn:3530597")
        ShadowLooper.idleMainLooper()
        model.moment.localTime = LocalDateTime.of(2024, 10, 31, 12, 0).toEpochSecond(ZoneOffset.UTC) * 1000
        model.moment.apply()
        Platform.mainThreadController().deferrer.scheduleApply()
        run(1) {}
        val pumpkins = HashSet<PumpkinActor>()
        find(americana, PumpkinActor::class.java, pumpkins)
        return pumpkins
    }

    @Test
    fun onHalloweenTheAmericanasPumpkinsStandApart() {
        val americana = open("com.yowindow.americana", "landscape/americana")
        val pumpkins = halloweenPumpkins(americana)
        assertEquals(setOf(218, 450, 540, 840), pumpkins.map { Math.round(it.x / americana.model.stageScale) }.toSet())
        americana.dispose()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aHalloweenPumpkinTakesTheSizeOfItsArt() {
        val americana = open("com.yowindow.americana", "landscape/americana")
        val pumpkin = halloweenPumpkins(americana).first()
        assertTrue("pumpkin ${pumpkin.width} x ${pumpkin.height}", pumpkin.width > 0f && pumpkin.height > 0f)
        americana.dispose()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theOrientalBridgesArtShowsBalloonsRiseAndHorsesWalkOverIt() {
        val oriental = open("com.yowindow.oriental", "landscape/oriental", packaged = true) as BridgeLandscape
        // The pine and the cloud are the art's shapes.
        val clouds = HashSet<CloudsElement>()
        findPart(oriental.rootPart, CloudsElement::class.java, clouds)
        for (part in listOf(oriental.pine, clouds.single())) {
            assertTrue((part.dob as DisplayContainer).children.single().isVisible)
        }
        // A fiesta's balloons go up behind the art's far forest.
        val spawners = HashSet<BalloonSpawner>()
        findPart(oriental.rootPart, BalloonSpawner::class.java, spawners)
        val balloons = spawners.single().getContainer()
        val art = checkNotNull(balloons.parent)
        assertEquals("farForest_mc", art.children[art.children.indexOf(balloons) + 1].name)
        assertTrue(oriental.rootPart.hasPartNamed("fiesta"))
        val startY = balloons.children.associateWith { it.y }
        var rose = false
        val seconds = HashMap<WalkingHorsePart, Int>()
        val start = HashMap<WalkingHorsePart, Float>()
        run(60) {
            rose = rose || startY.any { (b, y) -> b.parent === balloons && b.y < y }
            val horses = HashSet<WalkingHorsePart>()
            findPart(oriental.rootPart, WalkingHorsePart::class.java, horses)
            for (h in horses) {
                start.putIfAbsent(h, h.actor.worldX)
                seconds[h] = (seconds[h] ?: 0) + 1
            }
        }
        assertTrue(startY.isNotEmpty() && rose)
        // A horse walks on over the view's width for ten seconds at least.
        assertTrue(seconds.any { (h, n) -> n >= 10 && h.actor.worldX != start[h] })
        oriental.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** A horse walking over the oriental bridge stands still while the landscape is paused. */
    @Test
    fun aHorseOnTheOrientalBridgeStopsWhileTheLandscapeIsPaused() {
        val oriental = open("com.yowindow.oriental", "landscape/oriental", packaged = true)
        val horses = HashSet<WalkingHorsePart>()
        runUntil { findPart(oriental.rootPart, WalkingHorsePart::class.java, horses); horses.isNotEmpty() }
        val horse = horses.first().actor
        oriental.setPlay(false)
        val x = horse.worldX
        run(2) {}
        assertEquals(x, horse.worldX, 0.01f)
        oriental.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** The oriental's balloons hang still while the landscape is paused. */
    @Test
    fun theOrientalsBalloonsStopWhileTheLandscapeIsPaused() {
        val oriental = open("com.yowindow.oriental", "landscape/oriental", packaged = true)
        // The main menu's Fiesta lets the balloons go.
        assertTrue(oriental.rootPart.hasPartNamed("fiesta"))
        run(1) {}
        val balloons = HashSet<Balloon>().also { find(oriental, Balloon::class.java, it) }
        assertTrue(balloons.isNotEmpty())
        oriental.setPlay(false)
        val y = balloons.associateWith { it.y }
        run(2) {}
        assertEquals(y, balloons.associateWith { it.y })
        oriental.setPlay(true)
        run(1) {}
        assertTrue(balloons.all { it.y < y.getValue(it) })
        oriental.dispose()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aPinchOnTheOrientalZoomsItsArtWithTheHorizonPart() {
        val oriental = open("com.yowindow.oriental", "landscape/oriental", packaged = true) as BridgeLandscape
        run(1) {}
        val pine = checkNotNull(oriental.pine.dob)
        val horizon = oriental.model.horizonPart.getContainer()
        val before = horizon.globalToLocal(pine.localToGlobal(Vector2(0f, 0f)))
        // A pinch out zooms the picture about the screen's foot, as TouchScrollController does.
        oriental.model.zoomAt(1.5f, 540f, 1920f)
        frame()
        val after = horizon.globalToLocal(pine.localToGlobal(Vector2(0f, 0f)))
        assertEquals(before.x, after.x, 1f)
        assertEquals(before.y, after.y, 1f)
        oriental.dispose()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun onAPhoneTheStreetsHousesTheOrientalAndTheAirportPlanesLieOnTheScreen() {
        for (name in listOf("town", "americana", "station", "oriental", "airport")) {
            val landscape = open("com.yowindow.$name", "landscape/$name", packaged = true)
            // The airport's art is its planes, the first of which rolls out within seconds.
            runUntil { name != "airport" || HashSet<PhysicsActor>().also { find(landscape, PhysicsActor::class.java, it) }.isNotEmpty() }
            run(1) {}
            val art = HashSet<Sprite2>()
            find(landscape.model.horizonPart.getContainer(), Sprite2::class.java, art)
            val below = art.filter { it.isWorldVisible }.map { it.localToGlobal(Vector2(0f, 0f)).y }.filter { it !in 0f..1920f }
            assertTrue("$name: ${art.size} sprites, off the screen at y $below", art.isNotEmpty() && below.isEmpty())
            landscape.dispose()
            ShadowLooper.idleMainLooper()
        }
    }

    /** From the horizon to the screen's foot the streets and the airport show their ground, not the sky. */
    @Test
    fun onAPhoneTheStreetsAndTheAirportStandOnGroundFromTheHorizonDown() {
        for (name in listOf("town", "americana", "station", "airport")) {
            val landscape = open("com.yowindow.$name", "landscape/$name", packaged = true)
            run(1) {}
            val horizon = landscape.model.horizonY
            val art = HashSet<Sprite2>()
            find(landscape.model.horizonPart.getContainer(), Sprite2::class.java, art)
            val bare = ArrayList<String>()
            for (x in listOf(5f, 540f, 1075f)) for (y in listOf(horizon + 5f, (horizon + 1920f) / 2, 1915f)) {
                val covered = art.any { s ->
                    val a = s.localToGlobal(Vector2(0f, 0f))
                    val b = s.localToGlobal(Vector2(s.width, s.height))
                    s.isWorldVisible && x in minOf(a.x, b.x)..maxOf(a.x, b.x) && y in minOf(a.y, b.y)..maxOf(a.y, b.y)
                }
                if (!covered) bare.add("%.0f,%.0f".format(x, y))
            }
            assertTrue("$name: no ground under the horizon (y $horizon) at $bare", bare.isEmpty())
            landscape.dispose()
            ShadowLooper.idleMainLooper()
        }
    }

    /** The seaside's art is its sea from the horizon down and its shore under the sea, to the screen's foot. */
    @Test
    fun theSeasideShowsItsSeaAndThenItsShoreUnderTheHorizon() {
        val seaside = open("com.yowindow.seaside", "landscape/seaside", packaged = true)
        run(1) {}
        val art = HashSet<Sprite2>()
        find(seaside.model.horizonPart.getContainer(), Sprite2::class.java, art)
        val spans = art.filter { it.isWorldVisible && it.texture?.texture?.name == "assets://landscape/seaside/seaside" }
            .associate { it.name to (it.localToGlobal(Vector2(0f, 0f)).y to it.localToGlobal(Vector2(0f, it.height)).y) }
        val horizon = seaside.model.horizonY
        val sea = spans["sea"]
        val shore = spans["shore"]
        assertTrue("$spans, horizon $horizon", sea != null && shore != null && sea.first >= horizon - 1 &&
            shore.first >= sea.second - 1 && shore.second >= 1920f)
        seaside.dispose()
        ShadowLooper.idleMainLooper()
    }

    /**
     * On a phone the americana's Halloween pumpkins stand in the picture, the lowest (row 1250) above
     * the screen's foot, and within the screen's width, the one at x 840 too.
     */
    @Test
    fun onAPhoneTheAmericanasPumpkinsStandInThePicture() {
        val americana = open("com.yowindow.americana", "landscape/americana", packaged = true)
        val pumpkins = halloweenPumpkins(americana)
        val ys = pumpkins.map { it.localToGlobal(Vector2(0f, 0f)).y }
        assertTrue("pumpkins at y $ys", ys.size == 4 && ys.all { it in americana.model.horizonY..1920f })
        val xs = pumpkins.map { it.localToGlobal(Vector2(0f, 0f)).x }
        assertTrue("pumpkins at x $xs", xs.all { it in 0f..1080f })
        americana.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** The oriental bridge, shown before Halloween, puts out its pumpkin when the day turns to Halloween. */
    @Test
    fun theOrientalBridgesPumpkinComesWhenTheDayTurnsToHalloween() {
        val oriental = open("com.yowindow.oriental", "landscape/oriental", packaged = true)
        assertEquals(1, halloweenPumpkins(oriental).size)
        oriental.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** A plane taking off to the right, at 60 frames a second, lifts its nose no higher than one to the left (0.3). */
    @Test
    fun aPlaneTakingOffToTheRightLiftsItsNoseNoHigherThanToTheLeft() {
        val airport = open("com.yowindow.airport", "landscape/airport")
        val planes = HashSet<PlanesPart>().also { findPart(airport.rootPart, PlanesPart::class.java, it) }.first()
        val plane = Plane("Jet1")
        planes.children[0].addChild2(plane)
        plane.actor.vx = 120f * planes.stageScale
        plane.actor.worldY = 1000f * planes.stageScale
        val takeoff = PlaneTakeoffComponent(plane)
        takeoff.setMaxX(planes.runwayLength)
        takeoff.setTicker(airport.context.stage.ticker)
        takeoff.start()
        var highest = 0f
        for (i in 0 until 1000) {
            if (takeoff.isFinished) break
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            renderer.renderFrame(SystemClock.uptimeMillis())
            highest = maxOf(highest, -plane.actor.rotation)
        }
        assertTrue(takeoff.isFinished)
        assertEquals(0.3f, highest, 0.003f)
        airport.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** A plane in the air at the turn to night lights its wing lights. */
    @Test
    fun aPlaneInFlightLightsItsWingLightsWhenNightFalls() {
        val airport = open("com.yowindow.airport", "landscape/airport")
        val model = airport.context.momentModel
        val at = atHome(model)
        at(12)
        val planes = HashSet<Plane>()
        runUntil { findPart(airport.rootPart, Plane::class.java, planes); planes.any { it.attached } }
        val plane = planes.first { it.attached }
        at(1)
        val light = Plane::class.java.getDeclaredField("closeWingLight").apply { isAccessible = true }.get(plane) as DisplayObject
        assertTrue(plane.attached && model.isNight())
        assertTrue(light.isVisible)
        airport.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** A walker of the town takes the night's light when night falls, as the town's cars do. */
    @Test
    fun aTownWalkerDarkensAtNight() {
        val town = open("com.yowindow.town", "landscape/town")
        val model = town.context.momentModel
        val at = atHome(model)
        at(12)
        val men = HashSet<Man>()
        runUntil { find(town, Man::class.java, men); men.isNotEmpty() }
        val man = men.first()
        at(0)
        val night = ColorTransforms.create().also { town.context.computeColorTransform(it, man.worldZ) }
        assertTrue(model.isNight())
        assertTrue(checkNotNull(man.content.colorTransform).contentEquals(night))
        town.dispose()
        ShadowLooper.idleMainLooper()
    }

    /** At night the americana's taxi at work is drawn in its yellow under the night's light, its roof light lit. */
    @Test
    fun aTaxiAtWorkIsYellowUnderTheNightsLightWithItsRoofLightLit() {
        val americana = open("com.yowindow.americana", "landscape/americana", packaged = true)
        atHome(americana.context.momentModel)(0)
        val life = HashSet<StreetLife>().also { findPart(americana.rootPart, StreetLife::class.java, it) }.single()
        val taxi = TownCarSpawner(life).createAlternativeCar().also { it.prepare() }
        taxi.randomiseLocation(false)
        frame()
        fun drawn(d: DisplayObject?): FloatArray =
            if (d == null) ColorTransforms.create() else ColorTransforms.multiply(d.colorTransform ?: ColorTransforms.create(), drawn(d.parent), null)
        val night = ColorTransforms.create().also { americana.context.computeColorTransform(it, 0f) }
        val yellow = ColorTransforms.combine(ColorTransforms.tint(ColorTransforms.create(), 0xffc000), night)
        assertArrayEquals(yellow, drawn(taxi.container.getChildByName("body")), 0.001f)
        assertArrayEquals(ColorTransforms.create(), drawn(taxi.container.getChildByName("taxi_light")), 0.001f)
        americana.dispose()
        ShadowLooper.idleMainLooper()
    }
}
