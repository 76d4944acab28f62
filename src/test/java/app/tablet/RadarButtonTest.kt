/*
 * Drives the main screen under Robolectric, with the GL surface and GLES shadowed, to check the
 * radar entry points: the HUD button's tap, the dynamic shortcut, and the button's icon for a home
 * in a covered country. Each test makes its own MainScreenRun and finishes it in a finally block,
 * so a failed assertion still tears the screen down before the next test. LocalServerRule serves
 * the location requests the tests make.
 */
package app.tablet

import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import app.host3.Host
import landscape2.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.radar.RadarActivity
import yo.radar.view.RadarTimeControlBar

/**
 * From the main screen, a tap on the HUD's radar button opens the radar over the home, whose
 * timeline loads the frames from the radar provider with the remote config's credentials.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class RadarButtonTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theRadarButtonOpensTheRadarOverTheHome() {
        val main = MainScreenRun()
        try {
            main.tap(main.fragment.hostController.glView.screen.radarButton)
            // nextStarted returns the intent the tap asked to start; building RadarActivity from
            // that same intent keeps its extras.
            val started = main.nextStarted()
            assertEquals(RadarActivity::class.java.name, started.component!!.className)

            val radar = Robolectric.buildActivity(RadarActivity::class.java, started).setup()
            val timeline = radar.get().findViewById<RadarTimeControlBar>(R.id.control_bar)!!.getTimeLineSeekBar()
            val label = timeline.getChildAt(0) as TextView
            // Waiting for LIVE lets the frame loading run before the authentication check below.
            idleUntil { label.text == "LIVE" }
            assertEquals("LIVE", label.text.toString())
            assertTrue(YoModel.radar.isAuthenticationDatValid())
            radar.pause().stop().destroy()
        } finally {
            main.finish()
        }
        // Clears the radar credentials kept on the shared YoModel so that later tests in the same
        // process start without them.
        YoModel.radar.authenticationData = null
    }

    @Test
    fun theMainScreenPublishesTheRadarShortcutForTheHome() {
        val main = MainScreenRun()
        try {
            // Finds the published shortcut by its id; a missing shortcut leaves null, which fails
            // the class-name assertion rather than throwing.
            val shortcut = ShortcutManagerCompat.getDynamicShortcuts(main.activity).firstOrNull { it.id == "radar" }
            assertEquals(RadarActivity::class.java.name, shortcut?.intent?.component?.className)
            assertEquals("Map", shortcut?.shortLabel)
        } finally {
            main.finish()
        }
    }

    @Test
    fun aHomeInACountryTheRadarCoversShowsTheRadarIcon() {
        idleUntil { Host.isLoadFinished }
        val paris = "gn:2988507"
        // Loads the location's info through the local server before it becomes the fixed home, and
        // apply commits the change before the main screen is built.
        local.run(LocationInfoLoadTask(LocationInfoRequest(paris).also { it.clientItem = "test" }))
        YoModel.locationManager.setFixedHomeId(paris)
        YoModel.locationManager.apply()
        val main = MainScreenRun()
        try {
            val button = main.fragment.hostController.glView.screen.radarButton
            // the icon's place in the atlas: the map icon stands elsewhere in it
            val radarIcon = LandscapeStage.getInstance().iconAtlas.getTexture("ic_radar_white_24dp").frame.toString()
            // Frames are compared by their string form, so a null skin or texture gives a text
            // that never equals the radar icon's, and the wait goes on.
            idleUntil { button.getNewSkin()?.texture?.frame.toString() == radarIcon }
            assertEquals(radarIcon, button.getNewSkin()?.texture?.frame.toString())
        } finally {
            main.finish()
        }
    }
}
