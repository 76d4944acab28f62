package app.main

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/**
 * A weather link to a place not yet cached that comes while the main screen loads, after the
 * window's start has picked its place, is shown once the screen has loaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LoadingLinkTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun aLinkWhileTheScreenLoadsShowsItsPlace() {
        local.fixHome("gn:2643743")
        GeneralSettings.setLocationOnboardingSeen(true)
        // the start has picked the home; the window's surface comes once the looper runs on
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().start().postCreate(null).resume()
        try {
            val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
            assertFalse(fragment.isAppReady())
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://" + YoModel.rootDomain + "/weather.php?location_id=gn:2988507")))
            controller.visible()
            idleUntil { fragment.isAppReady() && fragment.win.sceneModel.location.resolvedId == "gn:2988507" }
            assertEquals("gn:2988507", fragment.win.sceneModel.location.resolvedId)
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
