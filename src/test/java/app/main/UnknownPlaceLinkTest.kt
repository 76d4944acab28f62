/*
 * Runs the main screen under Robolectric against the local server rule and sends it a view intent
 * for a place id the server cannot resolve. The selected location id is read before the link and
 * compared twice: once after the wait screen has come and gone, and again in a fresh start's scene
 * model.
 */
package app.main

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * A weather link to a place the server does not know leaves the shown place selected, and the
 * next start shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class UnknownPlaceLinkTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aLinkToAnUnknownPlaceKeepsTheSelection() {
        val main = MainScreenRun()
        val before = YoModel.locationManager.getSelectedId()
        val waitScreen = main.fragment.win.glView.waitScreenController
        main.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://" + YoModel.rootDomain + "/weather.php?location_id=gn:999999999")))
        // Waiting first for the wait screen to start and then for it to stop makes sure the link
        // has been handled before the ids are compared; waiting only for it to be off could pass
        // before the link is looked at.
        idleUntil { waitScreen.isRunning }
        idleUntil { !waitScreen.isRunning }
        assertEquals(before, YoModel.locationManager.getSelectedId())
        main.finish()
        val again = MainScreenRun()
        // The second run is finished in finally, so a failed check does not leave it open.
        try {
            assertEquals(before, again.fragment.win.sceneModel.location.id)
        } finally {
            again.finish()
        }
    }
}
