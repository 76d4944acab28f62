/*
 * Tests the weather state panel on a real stage. openPanel builds a renderer and a LandscapeStage
 * and gives the stage a skin with one font and a small UI atlas. It then loads a place from the
 * local server, selects it into a new Location and MomentModel, and adds the panel. The tests read
 * the panel's shown text through texts and drive weather loads, the moment, the device zone or the
 * app's clock, waiting with a looper-advancing idleUntil. Every test removes the panel from the
 * stage, and the ones that change the zone, time format or clock put them back in finally.
 */
package app.weather.panel

import android.app.Application
import android.os.Looper
import app.download.NetworkMonitor
import app.time.CurrentTimeFormat
import app.time.TimeFormat
import app.time.TimeFormatter
import app.ui.button.SkinManager
import core.Platform
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import i18n.Localizer
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import textures.TextureAtlas
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import time.TimeUtils
import yo.lib.mp.model.location.StationInfo
import java.io.StringReader
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/**
 * Runs with a plain Application as the app class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherStatePanelTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Depth-first walk that collects the text of each TextField in child order; other display
     * objects add nothing.
     */
    private fun texts(o: DisplayObject): List<String> = when (o) {
        is TextField -> listOf(o.text)
        is DisplayContainer -> o.children.flatMap { texts(it) }
        else -> emptyList()
    }

    /**
     * Set by openPanel; reading it before openPanel has run throws, as with any lateinit.
     */
    private lateinit var stage: LandscapeStage
    private lateinit var model: MomentModel

    private fun openPanel(id: String): WeatherStatePanel {
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = LandscapeStage(renderer)
        })
        stage = renderer.stage as LandscapeStage
        val font = FontStyle("sans-serif", 12)
        // A skin manager whose buildSkin does nothing, with the small and medium fonts both set to
        // the same 12-point style.
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }.also {
            it.smallFontStyle = font
            it.mediumFontStyle = font
        }
        val texture = MpTexture("ui", renderer.textureManager, 64, 8, 4, 0, 0)
        renderer.textureManager.registerTexture(texture)
        // Three 8x8 regions side by side along the top row at x 0, 8 and 16, named reserved,
        // pencil and reload.
        val regions = """<SubTexture name="reserved" x="16" y="0" width="8" height="8"/><SubTexture name="pencil" x="0" y="0" width="8" height="8"/><SubTexture name="reload" x="8" y="0" width="8" height="8"/>"""
        stage.uiAtlas = UiAtlas(texture, TextureAtlas.parse(StringReader("<TextureAtlas>$regions</TextureAtlas>")), 0)
        // The font manager takes the UI atlas as its texture, so the panel's text fields can be
        // built.
        renderer.fontManager.setTexture(stage.uiAtlas)
        YoModel.locationManager.start()
        // Weather an earlier class of the JVM left in the process-wide cache is dropped: the place has none yet.
        WeatherManager.cache.purge(0)
        // The place's info is loaded into the cache before select, so selecting it does not wait
        // on a load.
        local.run(LocationInfoLoadTask(LocationInfoRequest(id).also { it.clientItem = "test" }))
        val location = Location(YoModel.locationManager, "test")
        location.select(id)
        // Lets select's main-thread work run before the MomentModel reads the location.
        shadowOf(Looper.getMainLooper()).idle()
        model = MomentModel(location, "test")
        Platform.mainThreadController().deferrer.scheduleApply()
        val panel = WeatherStatePanel(model)
        stage.addChild(panel)
        // Runs the deferred apply and the panel's first update, so its texts are present when the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle()
        return panel
    }

    @Test
    fun panelShowsThatTheLocationHasNoWeatherYet() {
        val panel = openPanel("gn:2147714")
        try {
            // Without a connection the panel reads "No connection" instead, so the expectation
            // follows NetworkMonitor.
            val expected = if (NetworkMonitor.isConnected()) "No weather" else "No connection"
            assertTrue(texts(panel).toString(), Localizer.get(expected) in texts(panel))
            assertTrue(panel.isVisible)
        } finally {
            stage.removeChild(panel)
        }
    }

    /**
     * Sets both the user.timezone property and the default TimeZone, then restores the property,
     * clearing it if it was unset. setDefault(null) makes Java derive the default zone again on
     * its next use.
     */
    private fun inDeviceZone(zone: String, block: () -> Unit) {
        val property = System.getProperty("user.timezone")
        System.setProperty("user.timezone", zone)
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try {
            block()
        } finally {
            if (property == null) System.clearProperty("user.timezone") else System.setProperty("user.timezone", property)
            TimeZone.setDefault(null)
        }
    }

    /**
     * Unlike a plain idle, idleFor advances the looper's clock by 50 ms each round, so delayed
     * tasks also run. It stops quietly after 20 seconds of real time.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** A device set to 12-hour time: the update time is the device's, in the app's 12-hour format. */
    @Test
    fun updateTimeOfAMovedMomentIsTheDevicesTime() = inDeviceZone("Asia/Kolkata") {
        val before = CurrentTimeFormat.format
        // Goes through TimeFormatter to set the 12-hour format; the old value is put straight back
        // into CurrentTimeFormat.format in finally.
        TimeFormatter.setFormat(checkNotNull(TimeFormat.create("h:mm:ss")))
        val panel = openPanel("gn:2759794")
        try {
            // Moves the moment 10_800_000 ms, three hours, past the place's time; the update time
            // must still read in device time.
            model.moment.setLocalTimeMs(model.moment.getLocalTimeMs() + 3 * 3_600_000L)
            model.moment.apply()
            model.location.weather.loadWeather(true, 0, true)
            val updated = Localizer.get("Updated")
            idleUntil { texts(panel).any { it.startsWith(updated) } }
            // For example, an update at 09:37 UTC is 3:07 PM in Kolkata (UTC+5:30), and
            // lowercasing gives "3:07 pm", the app's 12-hour style.
            val time = DateTimeFormatter.ofPattern("h:mm a", Locale.US).withZone(ZoneId.of("Asia/Kolkata"))
                .format(Instant.ofEpochMilli(model.weather.updateTime.value)).lowercase()
            assertEquals("$updated $time", texts(panel).first { it.startsWith(updated) })
        } finally {
            CurrentTimeFormat.format = before
            stage.removeChild(panel)
        }
    }

    /**
     * A station's weather not renewed for 30 hours: the device is in a zone whose date differs
     * from the UTC date at this hour.
     */
    @Test
    fun observedDateOfDayOldWeatherIsTheDevicesDate() {
        // Before 11 UTC the zone is UTC-12 (Etc/GMT+12 has the inverted sign), whose date is a day
        // behind: at 05 UTC it is 17:00 the day before. From 11 UTC it is Kiritimati at UTC+14, a
        // day ahead: at 15 UTC it is 05:00 the next day.
        val zone = if (System.currentTimeMillis() / 3_600_000L % 24 < 11) "Etc/GMT+12" else "Pacific/Kiritimati"
        inDeviceZone(zone) {
            val panel = openPanel("gn:3099434")
            try {
                val info = model.location.info!!
                // The current weather is pointed at the metar provider with a station, all applied
                // before the clock moves.
                info.setProviderId("current", "metar")
                info.stationInfo = StationInfo.fromJson(Json.parseToJsonElement(
                    """{"id":"GDAN","name":"Gdansk Airport","type":"metar","provider":"metar","latitude":"54.44","longitude":"18.65"}""").jsonObject)
                info.apply()
                // The app's clock moves 108_000_000 ms (30 hours) ahead, so the loaded weather is
                // that old; setCurrentTime(0) in finally lets the clock run again.
                TimeUtils.setCurrentTime(System.currentTimeMillis() + 30 * 3_600_000L)
                model.location.weather.loadWeather(true, 0, true)
                val observed = Localizer.get("Observed")
                idleUntil { texts(panel).any { it.contains(observed) } }
                // The update time's date in the device zone; the panel must show a text ending
                // with "Observed" and that date.
                val date = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of(zone))
                    .format(Instant.ofEpochMilli(model.location.weather.current.getUpdateTime()))
                assertTrue(texts(panel).toString(), texts(panel).any { it.endsWith("$observed $date") })
            } finally {
                TimeUtils.setCurrentTime(0)
                stage.removeChild(panel)
            }
        }
    }

    /**
     * The HUD's panel shown while the weather is already loading (a request left unfinished holds
     * the local server) says it is updating, not that there is no weather.
     */
    @Test
    fun panelShownDuringALoadSaysItIsUpdating() {
        val panel = openPanel("gn:2950159")
        // Taken off the stage so it can be added back while the load is already running, the case
        // under test.
        stage.removeChild(panel)
        // use closes the held connection when the block ends, whether or not the assertion passes.
        Socket(InetAddress.getLoopbackAddress(), local.server.port).use { held ->
            held.getOutputStream().write("GET /".toByteArray())
            model.location.weather.loadWeather(true, 0, true)
            stage.addChild(panel)
            shadowOf(Looper.getMainLooper()).idle()
            try {
                // The expected text is the localized "Updating weather" followed by three dots.
                assertTrue(texts(panel).toString(), Localizer.get("Updating weather") + "..." in texts(panel))
            } finally {
                stage.removeChild(panel)
            }
        }
    }
}
