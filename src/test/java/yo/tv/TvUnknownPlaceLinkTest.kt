package yo.tv

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule

/**
 * A suggestion whose place the server does not know, sent to the running TV screen, leaves the
 * landscape of the place still selected on the screen, and no landscape is loaded for the unknown
 * place.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class], qualifiers = "land-television")
class TvUnknownPlaceLinkTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun anUnknownSuggestionLeavesTheLandscapeOfThePlaceStillSelected() {
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        try {
            val tv = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment
            val win = tv.getWindow2()
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized && win.sceneModel.location.info != null }
            val nest = win.glView.landscapeHost.landscapeNest
            // the place shown has a landscape of its own, picked in the TV landscape organizer
            tv.handleSelectedLandscape(Intent().putExtra("selectedLandscapeId", "com.yowindow.sky"))
            val waitScreen = win.glView.waitScreenController
            // the wait screen of that landscape's load is gone before the suggestion arrives
            idleUntil { nest.landscape.requiredInfo.id == "com.yowindow.sky" && nest.landscape.isInitialized && !waitScreen.isRunning }
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"999999999\",\"name\":\"Nowhere\"}")))
            idleUntil { waitScreen.isRunning }
            idleUntil { !waitScreen.isRunning }
            assertEquals("com.yowindow.sky", nest.landscape.requiredInfo.id)
            assertEquals(true, nest.landscape.isInitialized)
            // no landscape was loaded for the unknown place before its info failed
            assertSame(nest.landscape, nest.context.getLandscape())
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
