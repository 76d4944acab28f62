/*
 * Runs the main screen under the sw720dp landscape qualifiers so the screen controller is the
 * tablet one, and checks its layout, its share, its radar button, its weather units and its
 * right-to-left live button. Each test waits with idleUntil or advances the main looper's clock
 * with idleFor before it reads the GL display tree, and finishes its MainScreenRun in a finally
 * block.
 */
package app.tablet

import android.os.Looper
import graphics.sprite.TextField
import i18n.Localizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import units.TemperatureFormatter
import weather.WeatherModel
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.radar.RadarActivity
import java.time.Duration
import java.util.Locale

/**
 * On a tablet, the main screen is the tablet's: the landscape under its header and time bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class], qualifiers = "sw720dp-w1280dp-h800dp-land")
class TabletScreenTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aTabletShowsTheLandscapeUnderTheHeaderAndTimeBar() {
        val main = MainScreenRun()
        try {
            val glView = main.fragment.win.glView
            idleUntil { main.fragment.win.isLandscapeLoaded && glView.landscapeHost.landscape.isInitialized }
            val screen = glView.screen as TabletScreenController
            val timeBar = screen.timeBarController.view
            // The header must be shown, attached to a stage and of positive height, and the time
            // bar must start no higher than the header's bottom edge, for example at y 64 or more
            // under a 64-pixel header.
            assertTrue(screen.header.isVisible && screen.header.stage != null && screen.header.height > 0)
            assertTrue(timeBar.isVisible && timeBar.stage != null && timeBar.y >= screen.header.height)
            // The info row stays where the screen puts it, below the time bar, with the win panel
            // right of the time indicator.
            val clock = screen.timeIndicatorController.view
            assertTrue(screen.inspectorFolderController.infoView.y >= timeBar.y + timeBar.height
                    && screen.winScreenPanel.x >= clock.x + clock.width)
            assertTrue(glView.landscapeHost.landscape.isInitialized)
            // A shared screenshot leaves the hud's parts shown (the share draws in its own time
            // mode; the landscape actions panel follows it, not the panel that holds the hud).
            main.fragment.share()
            // Picks the first entry of the share dialog; nextStarted then takes the intent it
            // starts, so the HUD is checked after the share has run.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            main.nextStarted()
            assertTrue(timeBar.isWorldVisible && clock.isWorldVisible
                    && screen.inspectorFolderController.infoView.isWorldVisible)
        } finally {
            main.finish()
        }
    }

    @Test
    fun aTapOnTheTabletsRadarButtonOpensTheRadar() {
        val main = MainScreenRun()
        try {
            main.tap(main.fragment.win.glView.screen.radarButton)
            assertEquals(RadarActivity::class.java.name, main.nextStarted().component!!.className)
        } finally {
            main.finish()
        }
    }

    @Test
    fun theTabletsWeatherLineFollowsTheUnitsChosen() {
        val main = MainScreenRun()
        try {
            val screen = main.fragment.win.glView.screen as TabletScreenController
            // Depth-first search over the display tree: returns the object itself when it matches,
            // else the first match among its children in order, or null when a leaf does not
            // match.
            fun find(d: DisplayObject, p: (DisplayObject) -> Boolean): DisplayObject? =
                if (p(d)) d else (d as? DisplayContainer)?.children?.firstNotNullOfOrNull { find(it, p) }
            val line = find(screen.inspectorFolderController.getView()) { it is WeatherModel }!!
            // Reads the text of the first TextField inside the weather line, or an empty string
            // while there is none, so the waits below can poll it without failing.
            fun text() = (find(line) { it is TextField } as TextField?)?.text ?: ""
            val weather = main.fragment.win.sceneModel.location.weather
            TemperatureFormatter.resetUnitSystem("us")
            idleUntil { weather.current.have() && weather.forecast.have() && text().contains("°F") }
            // Two more seconds of looper time check that the Fahrenheit text holds rather than
            // being replaced by a later update.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(text(), text().contains("°F"))
            // the units screen resets the formatter to the system chosen
            TemperatureFormatter.resetUnitSystem("metric")
            // One second of looper time is given for the line to redraw in Celsius after the
            // switch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(text(), text().contains("°C"))
        } finally {
            main.finish()
        }
    }

    @Test
    @Config(qualifiers = "ar-ldrtl-sw720dp-w1280dp-h800dp-land-xhdpi")
    fun inArabicTheLiveButtonHidesPastTheRightEdgeWhileTheTimeIsLive() {
        val locale = Locale.getDefault()
        val localeId = Localizer.getLocale()
        // The default locale and the Localizer's id are both switched to Arabic, and both are
        // saved first so the finally block can restore them for later tests.
        Locale.setDefault(Locale("ar"))
        Localizer.setLocaleId("ar")
        val main = MainScreenRun()
        try {
            val glView = main.fragment.win.glView
            idleUntil { main.fragment.win.isLandscapeLoaded && glView.landscapeHost.landscape.isInitialized }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val screen = glView.screen as TabletScreenController
            assertTrue(main.fragment.win.sceneModel.momentModel.moment.isLive())
            val live = screen.liveButtonController.buttonContainer
            // An x at or past the screen width puts the button's left edge beyond the right edge,
            // so none of it is on screen; the message shows both numbers on failure.
            assertTrue("${live.x} of ${screen.width}", live.x >= screen.width)
        } finally {
            main.finish()
            Locale.setDefault(locale)
            Localizer.setLocaleId(localeId)
        }
    }
}
