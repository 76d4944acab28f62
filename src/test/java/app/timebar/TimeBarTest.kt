/*
 * Puts a TimeBar on a bare Robolectric stage and sends it touch events, to check how taps and
 * drags change a MomentModel's local time and how x positions map to times. barOnStage gives the
 * bar placeholder art, a glyph texture for its hour scale, a 20-pixel margin and a 260×40 size,
 * then adds it to the stage. The hit tester starts from a SkinManager root. After each touch test
 * the deferred apply runs while the bar's textures are still set.
 */
package app.timebar

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import app.texture.NineSlice
import app.ui.button.SkinManager
import core.AppHolder
import graphics.sprite.FontStyle
import input.TouchMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.thread.ThreadControllerRegistry
import textures.TextureAtlas
import time.TimeUtils
import ui.widgets.NineSliceBox
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.io.File
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimeBarTest {
    /**
     * A renderer whose factory builds a plain Stage, created anew for each test instance.
     */
    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })
    private val stage = renderer.stage

    init {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        // A SkinManager with an empty buildSkin is the root control the hit tester starts from.
        stage.hitTester.rootControl = object : SkinManager() {
            override fun buildSkin() {
            }
        }
    }

    /**
     * A single-pointer touch at height 20, the middle of the 40-pixel bar, with all times zero.
     */
    private fun touch(action: Int, x: Float) {
        stage.dispatchRsEvent(TouchMotionEvent(MotionEvent.obtain(0L, 0L, action, x, 20f, 0), 0L), 0L)
    }

    private fun barOnStage(model: MomentModel): TimeBar {
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        // The placeholder atlas from the app's assets, laid over texture id 0; its "button_up"
        // region is the art for every skin and sprite below.
        val atlas = Atlas(texture, TextureAtlas.load(File("src/main/assets/ui/placeholder_atlas.xml")), 0)
        val art = atlas.requireTexture("button_up")
        val glyphs = MpTexture("glyphs", renderer.textureManager, 512, 512, 4, 0, 0)
        renderer.textureManager.registerTexture(glyphs)
        // The font manager gets a 512×512 glyph texture whose atlas holds only a 4×4 "reserved"
        // region.
        renderer.fontManager.setTexture(UiAtlas(glyphs, TextureAtlas.parse(StringReader(
            """<TextureAtlas><SubTexture name="reserved" x="0" y="0" width="4" height="4"/></TextureAtlas>""")), 0))
        fun box() = AlphaSkin(NineSliceBox(NineSlice(art, Rect2(1f, 1f, 1f, 1f))))
        val bar = TimeBar(model.location, model)
        bar.todaySkin = box()
        bar.todayBackSkin = box()
        bar.tomorrowSkin = box()
        bar.hourScale.fontStyle = FontStyle("sans-serif", 12)
        bar.getStripePanel().setStripe(NineSliceBox(NineSlice(art, Rect2(1f, 1f, 1f, 1f))))
        // The cursor's four sprites all get the same art.
        bar.getCursor().let {
            it.body = Sprite2(art)
            it.dot = Sprite2(art)
            it.glow = Sprite2(art)
            it.ring = Sprite2(art)
        }
        bar.margin = 20f
        bar.setSize(260f, 40f)
        stage.addChild(bar)
        // Runs what has been posted to the main looper so far, before any touch reaches the bar.
        shadowOf(Looper.getMainLooper()).idle()
        return bar
    }

    @Test
    fun tapOnAnotherDayGoesToTheTimeUnderTheFinger() {
        val model = MomentModel(Location(YoModel.locationManager, "test"), "test")
        // Two days after the start of today at the place, so the bar shows a day other than today.
        val dayStart = TimeUtils.startOfDay(TimeUtils.now(model.moment.timeZone)) + 2 * TimeUtils.DAY_MS
        model.moment.localTime = dayStart + 3_600_000L
        barOnStage(model)

        // Away from today the bar spans one whole day: a quarter of the way along is 06:00.
        touch(MotionEvent.ACTION_DOWN, 75f)
        // With a 20-pixel margin the track runs from x 20 to 240, which is 220 pixels; x 75 is 55
        // pixels in, a quarter, and a quarter of 24 h is 6 h.
        touch(MotionEvent.ACTION_UP, 75f)
        shadowOf(Looper.getMainLooper()).idle()

        // The tap takes the moment out of real time.
        assertFalse(model.moment.isRealTime())
        assertEquals(dayStart + 6 * 3_600_000L, model.moment.localTime)
        // The bar's layout after the time change runs now, while its textures are set.
        ThreadControllerRegistry.deferrer.scheduleApply()
    }

    @Test
    fun aDragAtTwoInTheMorningMovesTheTimeAsFarAsTheBarShowsBetweenTheFingersPoints() {
        val model = MomentModel(Location(YoModel.locationManager, "test"), "test")
        // The current local time at the place, in milliseconds.
        val local = TimeUtils.now(model.moment.timeZone)
        // 02:00 at the place: the live bar spans the 22 hours left of the day
        TimeUtils.setCurrentTime(TimeUtils.now() - (local - TimeUtils.startOfDay(local)) + 2 * 3_600_000L)
        // try/finally resets the clock override even when an assertion fails.
        try {
            val bar = barOnStage(model)
            touch(MotionEvent.ACTION_DOWN, 40f)
            touch(MotionEvent.ACTION_MOVE, 60f)
            // The time is read after the first move, so the measured span is from x 60 to 160.
            val first = model.moment.localTime
            touch(MotionEvent.ACTION_MOVE, 160f)
            // The moment must move by the time the bar itself maps between the two points, within
            // one minute.
            assertEquals((bar.getTimeAtX(160f) - bar.getTimeAtX(60f)).toDouble(), (model.moment.localTime - first).toDouble(), 60_000.0)
            touch(MotionEvent.ACTION_UP, 160f)
            ThreadControllerRegistry.deferrer.scheduleApply()
        } finally {
            TimeUtils.setCurrentTime(0L)
        }
    }

    @Test
    fun whileLiveATimeAndItsPlaceOnTheBarMapBothWays() {
        val model = MomentModel(Location(YoModel.locationManager, "test"), "test")
        // This bar is sized but never added to the stage or skinned; the two mapping methods are
        // called on it directly.
        val bar = TimeBar(model.location, model)
        bar.margin = 20f
        bar.setSize(400f, 40f)
        val time = TimeUtils.now(model.moment.timeZone) + 3_600_000L
        // Time to x and back must return the same time within a minute.
        assertEquals(time.toDouble(), bar.getTimeAtX(bar.getXForLocalTime(time)).toDouble(), 60_000.0)
    }
}
