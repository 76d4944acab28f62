/*
 * Opens a sky landscape for Dublin on a landscape stage and checks how its display tree follows
 * the weather, the hour, the wind and a pause. Location info, current weather and forecast are all
 * loaded through the local server rule before the place is selected. The shared texture load runs
 * before the landscape is opened. Frames come from a frame clock kept across calls, and the main
 * looper is idled 100 ms at each step, so animation and posted work keep pace.
 */
package sky

import android.app.Application
import landscape2.LandscapeStage
import landscape3.LandscapeNest
import landscape3.OpenLandscapeTask
import landscapecontext.LandscapeContext
import lightening.LighteningContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage
import sky.clouds.WeatherPanel
import sky2.SkyGradientView
import time.TimeUtils
import weather.clouds.CloudSpawner
import weather.clouds.CumulusBox
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SkyWeatherTest {
    /**
     * local.run runs each load task that openSky needs: location info, weather and the stage's
     * texture load.
     */
    @get:Rule
    val local = LocalServerRule()

    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
    })
    /**
     * This clock is shared by every frames call within a test, so frame times only grow: 1000,
     * then 1100, 1200 and so on.
     */
    private var frameTime = 1000L
    /**
     * The manifest is stored and the builder registered under this id, and close removes the info
     * again.
     */
    private val id = "com.yowindow.sky"
    private lateinit var location: Location
    private lateinit var momentModel: MomentModel

    @After
    fun close() {
        renderer.dispose()
        momentModel.dispose()
        location.dispose()
        LandscapeInfoCollection.remove(id)
        // The final idle runs whatever is still posted to the main looper.
        ShadowLooper.idleMainLooper()
    }

    /**
     * frames works only in whole 100 ms steps: frames(500) renders 5 frames, frames(60_000)
     * renders 600, and any remainder under 100 is dropped.
     */
    private fun frames(ms: Long) {
        for (i in 0 until ms / 100) {
            frameTime += 100
            renderer.renderFrame(frameTime)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Direct children come first, then the subtree of each nested container; d itself is left out.
     */
    private fun all(d: DisplayContainer): List<DisplayObject> = d.children + d.children.filterIsInstance<DisplayContainer>().flatMap { all(it) }

    /**
     * first throws if no object of type T is in the tree, so a missing view fails the test right
     * there.
     */
    private inline fun <reified T> find(d: DisplayContainer): T = all(d).filterIsInstance<T>().first()

    /** Dublin's sky on a stage, playing. */
    private fun openSky(): SkyLandscape {
        renderer.setSize(800, 1200)
        val manifest = LandscapeManifest()
        // The manifest has one 800 by 600 view with its horizon at 300, shown in an 800 by 1200
        // renderer and nest.
        manifest.readJson(JsonHelper.parseObject("""{"name": "Sky", "views": [{"id": "main", "width": 800, "height": 600, "horizonLevel": 300}]}"""))
        LandscapeInfoCollection.put(LandscapeInfo(id).also {
            it.manifest = manifest
            it.defaultView
        })
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2964574").also { it.clientItem = "test" }))
        // Dublin's weather is loaded first, so that the selection leaves no download behind.
        local.run(WeatherLoadTask(WeatherRequest("gn:2964574", "current").also { it.clientItem = "test" }))
        local.run(WeatherLoadTask(WeatherRequest("gn:2964574", "forecast").also { it.clientItem = "test" }))
        location = Location(YoModel.locationManager, "test")
        // The place is selected, then the looper is idled so work posted by the selection runs
        // before the moment model is made.
        location.select("gn:2964574")
        ShadowLooper.idleMainLooper()
        momentModel = MomentModel(location, "test")
        momentModel.astro.isEnabled = true
        val context = LandscapeContext(renderer, momentModel, 1f)
        val landscape = SkyLandscape()
        context.getLandscapeRegistry().putBuilder(id) { landscape }
        // The preload's shared landscape art, with the sky's atlas, on a device with textures up to 4096 px.
        GlCapabilities::class.java.getDeclaredField("maxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        local.run((renderer.stage as LandscapeStage).textureRepo.loadTask)
        val nest = LandscapeNest(context)
        nest.setSize(800f, 1200f)
        renderer.stage.addChild(nest)
        val task = OpenLandscapeTask(nest, id)
        task.start()
        // Each pass advances the looper by 100 ms and also sleeps 10 ms of real time.
        while (!task.isFinished) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        nest.setPlay(true)
        return landscape
    }

    @Test
    fun skyFollowsTheWeatherAndTheHour() {
        val landscape = openSky()
        val stage = renderer.stage
        // Sets the time and sky, and flags both moment and weather in the delta so one apply
        // reports both. It then renders 500 ms, which is 5 frames.
        fun moment(gmt: Long, clouds: String, precipitation: String, intensity: String?, thunderstorm: Boolean) {
            momentModel.moment.gmt = gmt
            val sky = momentModel.weather.sky
            sky.clouds.value = clouds
            sky.precipitation.mode = precipitation
            sky.precipitation.intensity = intensity
            sky.thunderstorm.setHave(thunderstorm)
            momentModel.requestDelta().also { it.moment = true; it.weather = true }
            momentModel.apply()
            frames(500)
        }

        // A thunderstorm at night, the moon 55 degrees up in the south-west, in its first quarter.
        moment(TimeUtils.toMillis(2024, 4, 16, 21, 0, 0), "mostlyCloudy", "rain", "heavy", true)
        val gradient = find<SkyGradientView>(stage)
        val bands = gradient.children[0] as DisplayContainer
        assertTrue(bands.isVisible)
        val top = (bands.children[0] as Rectangle).vertexColors()
        // A night sky under the clouds: dark, and bluish grey.
        assertTrue(top[0] < 0.2f && top[2] > top[0])
        // Mostly cloudy gives 6 clouds here, and overcast snow below gives 0.
        assertEquals(6, find<CumulusBox>(stage).host.clouds.size)
        val front = find<WeatherPanel>(stage)
        // The panel's first child is a sheet whose alpha is 0 in rain and 1 in overcast snow. The
        // children after it are drops: 120 in heavy rain, 60 in regular snow and none when clear.
        assertEquals(0f, front.children[0].alpha)
        val drops = front.children.drop(1)
        assertEquals(120, drops.size)
        val dropY = drops[0].y
        // A single 100 ms frame must move the first drop.
        frames(100)
        assertTrue(drops[0].y != dropY)
        val moon = find<MoonSprite>(stage)
        assertTrue(moon.isVisible && moon.y < gradient.height / 2)
        var struck = 0
        var drawn = 0
        // struck counts every bolt start, while drawn counts only the starts when a
        // LighteningContainer is already in the tree.
        landscape.skyDob.sky.events.boltStart.add { struck++; if (all(stage).any { it is LighteningContainer }) drawn++ }
        // 60 s of frames, 600 in all, give room for several bolts.
        frames(60_000)
        // The first bolt loads the lightning art, the next ones show.
        assertTrue(struck > 2 && drawn > 0)

        // Snow from an overcast sky: the sheet hides the sky's bands, the moon and the clouds.
        moment(TimeUtils.toMillis(2024, 4, 16, 22, 0, 0), "overcast", "snow", "regular", false)
        assertFalse(bands.isVisible)
        assertEquals(1f, front.children[0].alpha)
        assertEquals(60, front.children.size - 1)
        assertEquals(0, find<CumulusBox>(stage).host.clouds.size)
        // The count is reset so only bolts during the snow count; with no thunderstorm, none may
        // start in 200 frames.
        struck = 0
        frames(20_000)
        assertEquals(0, struck)

        // A clear midday: a blue sky with the sun up, no moon.
        moment(TimeUtils.toMillis(2024, 4, 17, 12, 0, 0), "clear", "no", null, false)
        assertTrue(bands.isVisible)
        val noon = (bands.children[0] as Rectangle).vertexColors()
        assertTrue(noon[2] > 0.7f && noon[2] > noon[0])
        assertTrue(find<SunSprite>(stage).isVisible)
        assertFalse(moon.isVisible)
        assertEquals(0, front.children.size - 1)
    }

    /** The clouds drift with the wind, and turn when it turns. */
    @Test
    fun cloudsTurnWithTheWind() {
        openSky()
        val weather = momentModel.weather
        // At partly cloudy with a wind speed of 5, clouds drift: wind from 270 gives positive
        // speeds, and wind from 90 gives negative ones.
        fun wind(from: Float) {
            weather.sky.clouds.value = "partlyCloudy"
            weather.wind.speed.value = 5f
            weather.wind.direction.value = from
            momentModel.requestDelta().weather = true
            momentModel.apply()
            frames(500)
        }
        wind(270f)
        // The list is read only once, so the second check looks at the same clouds after the wind
        // turns.
        val clouds = find<CumulusBox>(renderer.stage).host.clouds
        assertTrue(clouds.map { it.speed() }.toString(), clouds.isNotEmpty() && clouds.all { it.speed() > 0f })
        wind(90f)
        assertTrue(clouds.map { it.speed() }.toString(), clouds.all { it.speed() < 0f })
    }

    /** While the landscape is paused (the app hidden), no cloud takes a shape unseen. */
    @Test
    fun noCloudTakesAShapeWhileTheLandscapeIsPaused() {
        openSky()
        val weather = momentModel.weather
        fun clouds(value: String) {
            weather.sky.clouds.value = value
            momentModel.requestDelta().weather = true
            momentModel.apply()
        }
        // The shapes' art loads under a clear sky, so the start's shapes stay away.
        clouds("clear")
        frames(2000)
        val spawner = find<CumulusBox>(renderer.stage).host.spawner
        // The spawner's public atlas field is read by reflection, and the wait ends once it is set
        // or after 30 s of real time.
        val deadline = System.currentTimeMillis() + 30_000
        while (CloudSpawner::class.java.getField("atlas").get(spawner) == null && System.currentTimeMillis() < deadline) {
            frames(100)
            Thread.sleep(10)
        }
        // With the shapes' art loaded, clouds are asked for, and 2 frames run before the nest is
        // paused.
        clouds("partlyCloudy")
        frames(200)
        find<LandscapeNest>(renderer.stage).setPlay(false)
        // Over 40 minutes, the longest wait between two shapes
        for (i in 0 until 250) ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        val shown = find<CumulusBox>(renderer.stage).host.clouds
        assertTrue(shown.isNotEmpty())
        // Clouds may exist, but none may have a sprite while the landscape is paused.
        assertEquals(0, shown.count { it.currentSprite() != null })
    }
}
