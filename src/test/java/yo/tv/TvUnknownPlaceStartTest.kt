/*
 * Starts the TV activity directly from a VIEW intent whose geoname id the local server does not
 * know, and checks that the selection stays on the place chosen before. The selected id is read
 * before the start and compared afterwards both with the location manager and with the scene's
 * location.
 */
package yo.tv

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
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
import yo.lib.mp.model.YoModel

/**
 * A TV screen started from a search suggestion whose place the server does not know shows the
 * place selected before.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class], qualifiers = "land-television")
class TvUnknownPlaceStartTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aStartFromAnUnknownSuggestionShowsThePlaceSelectedBefore() {
        // Read before the activity exists, so any change the start makes shows as a difference.
        val before = YoModel.locationManager.getSelectedId()
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"999999999\",\"name\":\"Nowhere\"}"))).setup()
        try {
            val win = (controller.get().supportFragmentManager.fragments.single() as TvFragmentController).tvFragment.getWindow2()
            // A location info present means the scene has settled on some place, so the ids
            // compared next are final.
            idleUntil { win.isLandscapeLoaded && win.sceneModel.location.info != null }
            // The location manager must still select the earlier place; the unknown id must not
            // have replaced it.
            assertEquals(before, YoModel.locationManager.getSelectedId())
            assertEquals(before, win.sceneModel.location.id)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
