package app.landscape2

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import app.dog.EntranceWalkActor
import app.dog.VillageSpineActor
import app.grandma.GrandmaBench
import app.grandma.GrandmaController
import app.grandma.MilkingCow
import app.sound.AndroidSoundManager
import app.village.chicken.ChickenActor
import events.EventBus
import geom.Vector2
import grandpa.GrandpaBenchActor
import grandpa.GrandpaBenchChicken
import grandpa.GrandpaDiggingScene
import grandpa.GrandpaKite
import grandpa.GrandpaScene
import grandpa.GrandpaSki
import grandpa.GrandpaWalkAroundHouse
import grandpa.VillageHorseBehavior
import input.TouchMotionEvent
import landscape.actor.SpineLandscapeActor
import landscape.element.PartContainer
import landscape3.LandscapePart
import landscape2.LandscapeStage
import landscapecontext.FrameDelta
import landscapecontext.LandscapeContext
import math.MathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import p6.Projector
import pasture.CowActor
import pasture.CowSpawner
import village.cart.TractorActor
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task2
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseLandscapeTest {
    @get:Rule
    val local = LocalServerRule()

    private lateinit var renderer: MpPixiRenderer

    private fun chickensWithArt(village: HouseLandscape): List<ChickenActor> {
        val chickens = ArrayList<ChickenActor>()
        village.life.chickenManager.forEachChicken { chickens.add(it) }
        // The chickens' art loads on background threads, slower on a busy machine; wait, bounded.
        chickens.forEach { it.actor.load { _, _ -> } }
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (chickens.all { !it.spine.state.isNull }) break
            Thread.sleep(50)
        }
        return chickens
    }

    private fun village(): HouseLandscape {
        YoModel.locationManager.start()
        val request = LocationInfoRequest("gn:3117735")
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val location = Location(YoModel.locationManager, "test")
        location.select("gn:3117735")
        shadowOf(Looper.getMainLooper()).idle()
        // The village's art is uploaded as textures; no GL surface told the limit here.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        val context = LandscapeContext(renderer, MomentModel(location, "test"), 1f)
        context.soundManager = AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound")
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject("""{"name": "Village", "views": [{"id": "main"}], "actions": ["swim"]}"""))
        val village = HouseLandscape()
        village.initialize(context, LandscapeInfo("village").also {
            it.manifest = manifest
            it.localPath = "landscape/village"
        })
        village.model.projector = Projector()
        // The tests attach the village's life without its season art: its book hangs it in the root.
        (village.life.parent as PartContainer).setContainer(village.model.rootPart.getContainer())
        return village
    }

    /** A cow with a walk, as the village's factory makes it, in a container of its own. */
    private fun cow(village: HouseLandscape): SpineLandscapeActor {
        val skel = """{"animations":{"walk/0":{},"walk/default":{}}}"""
        val cow = SpineLandscapeActor(village.model, SpineObject(renderer, "cow", listOf("cow.json"), null, listOf(skel.toByteArray())))
        cow.animationName = "walk/default"
        DisplayContainer().addChild(cow)
        return cow
    }

    @Test
    fun cowWalksFromTheLeftEdgeToThePastureNode() {
        val village = village()
        val cow = cow(village)
        cow.runScript(CowActor(cow, 1))
        renderer.renderFrame(1000)
        // Start type 1 enters 100 left of x 0 and heads for the nearest pasture node right of it.
        assertEquals(-100f, cow.worldX, 0.01f)
        assertEquals(640f, cow.worldZ, 0.01f)
        renderer.renderFrame(11000)
        assertEquals(MathUtils.RIGHT, cow.direction)
        // The art faces the actor's own way (mcDirection 2, the right); walking right it is not mirrored.
        assertEquals(1, cow.directionSign)
        assertTrue(cow.dobScale > 0f)
        // The cow's set names its walk "walk/default", as the village's factory makes it.
        assertEquals("walk/default", cow.spineObject.state.getCurrent(0)?.animationName)
        assertTrue(cow.worldX > -95f && cow.worldX < village.life.navGraph.getNode(11).position.x)
        village.dispose()
    }

    @Test
    fun cowLeavesForTheRightEndNodeAfterThreeMinutes() {
        val village = village()
        val cow = cow(village)
        val script = CowActor(cow, 2)
        cow.runScript(script)
        // Past three minutes the cow's next commands walk it off to node 32, right of the pasture.
        var time = 1000L
        while (time < 300_000L) {
            time += 250
            renderer.renderFrame(time)
        }
        assertEquals(village.life.navGraph.getNode(32).position.x, script.targetX, 0.01f)
        assertEquals(MathUtils.RIGHT, cow.direction)
        village.dispose()
    }

    @Test
    fun attachedVillageSendsInACowAfterItsWait() {
        val village = village()
        // The balloons need their art to attach, so the life part is attached on its own.
        village.life.attach()
        val spawner = village.life.getCow().script as CowSpawner
        renderer.renderFrame(1000)
        renderer.renderFrame(37000)
        // The cow's art loads on background threads, slower on a busy machine; wait, bounded.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (spawner.getTimeline() is CowActor) break
            Thread.sleep(50)
        }
        assertTrue(spawner.getTimeline() is CowActor)
        assertEquals(village.life.getContainer(), village.life.getCow().parent)
        village.dispose()
    }

    @Test
    fun attachedVillageSendsATractorDownTheRoadAfterItsWait() {
        val village = village()
        village.life.attach()
        renderer.renderFrame(1000)
        renderer.renderFrame(902000)
        // The tractor's art loads on background threads, slower on a busy machine; wait, bounded.
        var tractor: SpineLandscapeActor? = null
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            tractor = village.life.getContainer().children.firstOrNull { it.name == "tractor" } as SpineLandscapeActor?
            if (tractor != null) break
            Thread.sleep(50)
        }
        assertTrue(tractor!!.script?.child is TractorActor)
        village.dispose()
    }

    /**
     * Grandpa's behaviour on the attached village at noon (he sleeps through the night), once his
     * art has loaded.
     */
    private fun grandpaAtNoon(village: HouseLandscape, check: (VillageHorseBehavior) -> Unit) {
        val timeZone = village.context.moment.timeZone
        TimeUtils.setCurrentTime(TimeUtils.startOfDay(TimeUtils.now()) + ((12 - timeZone) * TimeUtils.HOUR_MS).toLong())
        try {
            // The yard's props load first, as opening the landscape has them: the door is where
            // grandpa and grandma go in and out.
            val props = LandscapePart::class.java.getDeclaredMethod("getPreloadTask").apply { isAccessible = true }.invoke(village.life) as Task2
            props.start()
            for (i in 0 until 600) {
                shadowOf(Looper.getMainLooper()).idle()
                if (props.isFinished) break
                Thread.sleep(50)
            }
            village.life.attach()
            renderer.renderFrame(1000)
            // Grandpa's art loads on background threads and his behaviour starts once it has.
            for (i in 0 until 600) {
                shadowOf(Looper.getMainLooper()).idle()
                if (village.life.grandpaActor.script is VillageHorseBehavior) break
                Thread.sleep(50)
            }
            check(village.life.grandpaActor.script as VillageHorseBehavior)
        } finally {
            TimeUtils.setCurrentTime(0L)
            village.dispose()
        }
    }

    /** Renders 100 ms frames from [time] until [end], or until [done]; the time reached. */
    private fun renderFrames(time: Long, end: Long, done: () -> Boolean = { false }): Long {
        var t = time
        while (t < end && !done()) {
            t += 100
            renderer.renderFrame(t)
        }
        return t
    }

    /** Grandma's mood once her controller has switched to a [T], her art loaded. */
    private inline fun <reified T> awaitMood(controller: GrandmaController): T {
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (controller.currentMood is T) break
            Thread.sleep(50)
        }
        return controller.currentMood as T
    }

    @Test
    fun grandpaPlaysASceneAfterHisWalk() {
        val village = village()
        grandpaAtNoon(village) { behaviour ->
            renderer.renderFrame(32000)
            renderer.renderFrame(32100)
            assertTrue(behaviour.currentAction is GrandpaScene)
            assertTrue(behaviour.currentAction!!.isRunning)
            assertEquals(behaviour, village.life.grandpaActor.script)
        }
    }

    @Test
    fun grandpaPicksNoSceneThatNeverEnds() {
        val village = village()
        grandpaAtNoon(village) { behaviour ->
            // The walk around the house queues its round again whenever it ends, for ever.
            for (i in 0 until 100) {
                behaviour.chooseNextMood()
                assertFalse(behaviour.currentAction is GrandpaWalkAroundHouse)
            }
        }
    }

    @Test
    fun grandpasSkiRunEnds() {
        val village = village()
        grandpaAtNoon(village) { behaviour ->
            val ski = GrandpaSki(behaviour, village.life.grandpaActor, behaviour.getMood())
            behaviour.runScript(ski)
            // He skis to the end of his route, comes back in at the edge of the view on his side,
            // skis out once more and leaves the scene, seen all the way.
            var time = 1000L
            while (time < 361_000L && !ski.isFinished) {
                assertEquals(1f, village.life.grandpaActor.spineObject.alpha, 0f)
                time += 100
                renderer.renderFrame(time)
            }
            assertTrue(ski.isFinished)
        }
    }

    @Test
    fun grandpaOutOfTheDoorStartsHisWalkWithItsStartClip() {
        val village = village()
        renderer.stage.addChild(village)
        grandpaAtNoon(village) { behaviour ->
            val bench = GrandpaBenchActor(behaviour, village.life.grandpaActor, 0, behaviour.getMood())
            behaviour.runScript(bench)
            // He comes out of the door and walks off to the bench.
            val clips = ArrayList<String?>()
            var time = 1000L
            while (time < 11_000L) {
                time += 100
                renderer.renderFrame(time)
                val clip = bench.spine.state.getCurrent(0)?.animationName
                if (clip != clips.lastOrNull()) clips.add(clip)
            }
            assertTrue(clips[0]!!.startsWith("home_out/"))
            assertEquals(listOf("walk/start", "walk/0"), clips.drop(1))
        }
    }

    @Test
    fun grandpaWokenOnTheBenchByGrandmaMovesOnWithHer() {
        val village = village()
        // The skeletons' animations advance as the stage draws them.
        renderer.stage.addChild(village)
        grandpaAtNoon(village) { behaviour ->
            // Both sit down on the bench at once (flag 1), grandpa to sleep.
            val grandpa = GrandpaBenchActor(behaviour, village.life.grandpaActor, 0, behaviour.getMood(), 1)
            behaviour.runScript(grandpa)
            val controller = village.life.grandmaActor.script as GrandmaController
            controller.scheduleCowMood(1)
            val grandma = awaitMood<GrandmaBench>(controller)
            // Asleep, he accepts her request: she wakes him in four rounds, each waiting for the other.
            village.life.timeline.dispatch(EventBus.Event("interaction_response", grandpa, 1))
            assertEquals(listOf<WalkingActor>(grandma), grandpa.walkers)
            renderFrames(1000L, 31_000L)
            assertTrue(grandpa.walkers.isEmpty())
            assertTrue(grandma.walkers.isEmpty())
            assertFalse(grandpa.mode in listOf(20, 21) || grandma.mode in listOf(20, 21))
        }
    }

    @Test
    fun grandpaLeavesTheBenchWhenItStartsToRain() {
        val village = village()
        renderer.stage.addChild(village)
        grandpaAtNoon(village) { behaviour ->
            val bench = GrandpaBenchActor(behaviour, village.life.grandpaActor, 0, behaviour.getMood())
            behaviour.runScript(bench)
            val time = renderFrames(1000L, 61_000L)
            village.context.weather.sky.precipitation.mode = "rain"
            village.life.update(FrameDelta().also { it.weather = true })
            renderFrames(time, 181_000L) { bench.isFinished }
            assertTrue(bench.isFinished)
        }
    }

    @Test
    fun grandpaFeedingTheChickensOnTheBenchGetsUpAndGoesInWhenTapped() {
        val village = village()
        renderer.stage.addChild(village)
        grandpaAtNoon(village) { behaviour ->
            // Nothing in the cut creates the scene: its own constructor, as the picker's scenes are made.
            val constructor = GrandpaBenchChicken::class.java.declaredConstructors.first { !it.isSynthetic && it.parameterCount == 4 }
            constructor.isAccessible = true
            val feed = constructor.newInstance(behaviour, village.life.grandpaActor, behaviour.getMood(), 0) as GrandpaBenchChicken
            behaviour.runScript(feed)
            // He walks to the bench, sits down and feeds the chickens; past two minutes a tap ends his stay.
            val time = renderFrames(1000L, 131_000L)
            feed.onTap()
            renderFrames(time, 251_000L) { feed.isFinished }
            assertTrue(feed.isFinished)
        }
    }

    @Test
    fun grandmaRunsHomeFromTheBenchWhenItStartsToRain() {
        val village = village()
        renderer.stage.addChild(village)
        grandpaAtNoon(village) {
            val controller = village.life.grandmaActor.script as GrandmaController
            // She sits down on the bench at once (flag 1), 277 units from the door.
            controller.scheduleCowMood(1)
            val grandma = awaitMood<GrandmaBench>(controller)
            val time = renderFrames(1000L, 11_000L)
            village.context.weather.sky.precipitation.mode = "rain"
            village.life.update(FrameDelta().also { it.weather = true })
            // Running home, she is in within 25 s; at her walking pace the way alone takes 28 s.
            renderFrames(time, time + 25_000L) { grandma.isFinished }
            assertTrue(grandma.isFinished)
        }
    }

    @Test
    fun replacedVillageStartsNoMoreWalksOnTheStageItLeft() {
        val village = village()
        village.life.attach()
        renderer.renderFrame(1000)
        // Another landscape takes the window's place: the village, the window's default, is
        // detached and kept, and the stage's frames go on past the spawners' waits.
        village.life.detach()
        renderer.renderFrame(37000)
        renderer.renderFrame(902000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, village.life.getCow().script)
        assertEquals(null, village.life.getDog().script)
        village.dispose()
    }

    @Test
    fun chickensNearAScaredSpotRunToIt() {
        val village = village()
        village.life.attach()
        val chickens = village.life.chickenManager
        val spot = village.life.navGraph.getNode(25).position
        chickens.forEachChicken { it.actor.worldX = spot.x + 60f; it.actor.worldZ = spot.y + 80f }
        chickens.scareChickensAt(25)
        chickens.forEachChicken { assertEquals("run", it.moveMode) }
        village.dispose()
    }

    @Test
    fun chickensThatRanOffWalkAgainWhenABookFallsNearThem() {
        val village = village()
        village.life.attach()
        val chickens = chickensWithArt(village)
        // From the house they run off by 3 and 26 to node 28, as when their timer runs out.
        chickens.forEach { it.scatter2(34); it.setTimer(1) }
        // Within the dog's and the cat's first waits (25 s), so neither comes to scare them.
        val time = renderFrames(1000L, 13_000L)
        val graph = village.life.navGraph
        chickens.forEach {
            assertEquals(graph.getNode(28).position.x, it.actor.worldX, 0.01f)
            assertEquals("walk", it.moveMode)
        }
        village.life.timeline.dispatch(EventBus.Event("book_fall", chickens[0]))
        chickens.forEach { assertEquals("run", it.moveMode) }
        renderFrames(time, 21_000L)
        chickens.forEach {
            assertTrue(it.actor.worldX in listOf(graph.getNode(27).position.x, graph.getNode(28).position.x))
            assertEquals("walk", it.moveMode)
        }
        village.dispose()
    }

    @Test
    fun aGrazingChickenFarFromTheYardWalksAtThriceItsWalkClipsSpeed() {
        val village = village()
        village.life.attach()
        val chicken = chickensWithArt(village)[0]
        chicken.scatter2(28)
        chicken.graze2(25)
        val time = renderFrames(1000L, 1_500L)
        val x = chicken.actor.worldX
        renderFrames(time, 2_500L)
        // Node 28 is more than 200 units from node 25: three times the walk clip's 45 units a second.
        assertEquals(x - 135f, chicken.actor.worldX, 0.5f)
        village.dispose()
    }

    /**
     * A dog with no clips, on the attached village's life.
     */
    private fun dogIn(village: HouseLandscape): SpineLandscapeActor {
        village.life.attach()
        val dog = SpineLandscapeActor(village.model, SpineObject(renderer, "dog", listOf("dog.json"), null, listOf("{}".toByteArray())))
        dog.name = "dog"
        dog.scale = 0.09374999f
        village.life.getContainer().addChild(dog)
        return dog
    }

    @Test
    fun theDogRunsOffAtTheMusicWithItsRunningClip() {
        val village = village()
        val dog = dogIn(village)
        // An entrance from off screen: the scripted run-in needs the dog's clips, which this one lacks.
        val script = EntranceWalkActor(dog, 2)
        dog.runScript(script)
        // Past its entrance, the dog wanders.
        val time = renderFrames(1000L, 15_000L)
        village.life.timeline.dispatch(EventBus.Event("music_play", null))
        renderFrames(time, 17_000L)
        assertEquals("run/default", script.trackAnims[0])
        village.dispose()
    }

    @Test
    fun theDogsRunInEntranceShowsTheDog() {
        val village = village()
        val dog = dogIn(village)
        dog.runScript(EntranceWalkActor(dog, 0))
        renderer.renderFrame(1000)
        // The entrance's run-in (2000) shows the dog, hidden since its enable.
        assertEquals(1f, dog.spineObject.alpha, 0f)
        village.dispose()
    }

    @Test
    fun aDogTakenOffDuringItsRunInLeavesGrandpasMusicToTheNextDog() {
        val village = village()
        village.life.attach()
        val dog = village.life.getDog()
        val cycle = dog.script as VillageSpineActor
        cycle.playAnimation(0)
        // The run-in starts once the dog's art has loaded on background threads; wait, bounded.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cycle.clock is EntranceWalkActor) break
            Thread.sleep(50)
        }
        renderer.renderFrame(1000)
        assertEquals(2000, (cycle.clock as EntranceWalkActor).mode)
        // A new season's art detaches the village's life and attaches it again during the run-in.
        village.life.detach()
        village.life.attach()
        // Grandpa's music on the life's bus: the disposed dog no longer answers it.
        village.life.timeline.dispatch(EventBus.Event("music_play", null, null, true))
        village.dispose()
    }

    @Test
    fun grandmaWalksToTheCowWithHerBucketInHand() {
        val village = village()
        renderer.stage.addChild(village)
        grandpaAtNoon(village) {
            val controller = village.life.grandmaActor.script as GrandmaController
            controller.scheduleMilkMood(0)
            val grandma = awaitMood<MilkingCow>(controller)
            // Out of the door, she sets off for the cow carrying the bucket in her left hand.
            val time = renderFrames(1000L, 61_000L) { grandma.mode == WalkingActor.MODE_WALK }
            renderer.renderFrame(time + 1000)
            assertEquals("tracks/hand/0/hand_lowered_left", grandma.spine.state.getCurrent(1)?.animationName)
        }
    }

    @Test
    fun aTapOnGrandmaChangesHerOutfit() {
        val village = village()
        renderer.stage.addChild(village)
        village.life.attach()
        val grandma = village.life.grandmaActor
        // Her art loads on background threads, slower on a busy machine; wait, bounded.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (grandma.parent != null) break
            Thread.sleep(50)
        }
        // Her controller loads her again before each mood.
        grandma.load { _, _ -> }
        shadowOf(Looper.getMainLooper()).idle()
        grandma.isVisible = true
        renderer.renderFrame(1000)
        // The bare projector puts her on screen once she has a depth; before the door, where grandpa waits.
        grandma.worldZ = 400f
        // Just above her feet, where she stands.
        val p = grandma.localToGlobal(Vector2(0f, -10f))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            renderer.stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, p.x, p.y, 0), 0L), 0L)
        }
        assertEquals("american", grandma.spineObject.skeleton.skin)
        village.dispose()
    }

    @Test
    fun grandpasKiteIsPutAwayWhenHisKiteSceneEnds() {
        val village = village()
        renderer.stage.addChild(village)
        grandpaAtNoon(village) { behaviour ->
            val grandpa = village.life.grandpaActor
            val kite = GrandpaKite(behaviour, grandpa, 0)
            behaviour.runScript(kite)
            renderFrames(1000L, 361_000L) { kite.isFinished }
            assertTrue(kite.isFinished)
            // He goes in with his skeleton alone; the kite and its ropes are gone.
            assertEquals(listOf(grandpa.spineObject), grandpa.children.toList())
        }
    }

    @Test
    fun grandpasDiggingPropsShowOnlyWhenHeDigsAndGoWithTheScene() {
        val village = village()
        renderer.stage.addChild(village)
        grandpaAtNoon(village) { behaviour ->
            val dig = GrandpaDiggingScene(behaviour, village.life.grandpaActor, behaviour.getMood())
            behaviour.runScript(dig)
            val props = listOf("chest", "shovel", "diging_add")
            val shown = HashSet<String?>()
            var deepDig = false
            renderFrames(1000L, 401_000L) {
                // The hole shows from the deep dig on; the chest and shovel are his hand's.
                deepDig = deepDig || dig.mode == 2006
                if (!deepDig) dig.rootSprite.children.filter { it.name in props && it.isVisible }.forEach { shown.add(it.name) }
                dig.isFinished
            }
            assertTrue(dig.isFinished)
            assertEquals(emptySet<String>(), shown)
            assertEquals(emptyList<String>(), dig.rootSprite.children.mapNotNull { it.name }.filter { it in props })
        }
    }
}
