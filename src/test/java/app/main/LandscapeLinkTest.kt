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
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * A landscape link without a comment's anchor starts the app on that landscape's card.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LandscapeLinkTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aLandscapeLinkWithoutAnchorOpensItsCard() {
        val url = "http://landscape." + YoModel.rootDomain + "/l/634"
        val main = MainScreenRun(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        try {
            var organizer: LandscapeOrganizerFragment? = null
            idleUntil {
                organizer = main.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
                organizer != null
            }
            assertEquals(url, checkNotNull(organizer).requireArguments().getString("extra_scroll_to_landscape"))
        } finally {
            main.finish()
        }
    }
}
