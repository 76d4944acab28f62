/*
 * Starts the main screen from a weather link whose location id the local server does not know,
 * with the home fixed and location onboarding marked as seen. It then checks which place the start
 * settles on.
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
import yo.lib.mp.model.options.GeneralSettings

/**
 * A phone start from a weather link to a place the server does not know shows the home place.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class UnknownPlaceLinkStartTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aStartFromALinkToAnUnknownPlaceShowsTheHome() {
        local.fixHome("gn:2988507")
        GeneralSettings.setLocationOnboardingSeen(true)
        val main = MainScreenRun(Intent(Intent.ACTION_VIEW, Uri.parse("http://" + YoModel.rootDomain + "/weather.php?location_id=gn:999999999")))
        try {
            val location = main.fragment.win.sceneModel.location
            // Both conditions are needed: a ready app with a loaded info means the start has
            // settled on a place.
            idleUntil { main.fragment.isAppReady() && location.info != null }
            assertEquals("gn:2988507", location.resolvedId)
            // The selected id also resolves to the home, so the unknown link was not kept as the
            // selection.
            assertEquals("gn:2988507", YoModel.locationManager.resolveId(YoModel.locationManager.getSelectedId()))
        } finally {
            main.finish()
        }
    }
}
