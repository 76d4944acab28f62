/*
 * Runs the main screen until LocationSearchGuide is current. It then opens the header's search
 * while Build.VERSION.SDK_INT is forced to 29 through ReflectionHelpers. The real level is
 * restored right after the search is shown, and again in finally, so later tests in the same
 * process see the true value even when an assertion fails. The row clicked is the second child of
 * LocationSearchView. The check is the action of the activity started next.
 */
package app.main

import android.os.Build
import android.provider.Settings
import app.guide2.LocationSearchGuide
import header.HeaderLocationButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * Below Android 11 the header's first search sends "Use current location" to the device's
 * location settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class CurrentLocationSettingsTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun belowAndroid11TheCurrentLocationRowOpensTheLocationSettings() {
        val main = MainScreenRun()
        // The real level is saved before it is overwritten.
        val sdk = Build.VERSION.SDK_INT
        try {
            val win = main.fragment.win
            idleUntil { win.guideHost.currentGuide is LocationSearchGuide }
            // the search reads the device's level when it is made
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
            main.tap(checkNotNull(win.glView.screen.header.regularView) as HeaderLocationButton)
            val search = main.shownLocationSearch()
            // Restored as soon as the search is built; the click below still follows the path
            // chosen when it was made.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            // Child 1 of LocationSearchView is the "Use current location" row.
            search.requireView().findViewById<LocationSearchView>(R.id.location_search_view).getChildAt(1).performClick()
            // nextStartedActivity is null when nothing was started; the safe call then makes the
            // assertion fail rather than throw.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main.activity).nextStartedActivity?.action)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            main.finish()
        }
    }
}
