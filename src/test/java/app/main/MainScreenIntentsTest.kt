package app.main

import android.content.Intent
import android.net.Uri
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import time.TimeUtils
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel

/**
 * The main screen opened by a landscape link or a widget's tap, and what starts with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class MainScreenIntentsTest {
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

    @Test
    fun aWidgetTapForThreeInTheAfternoonShowsThatHour() {
        val main = MainScreenRun()
        try {
            val intent = MainActivityIntents.createWeatherIntent(main.activity, "gn:2643743", null, "15:00")
            main.controller.newIntent(intent)
            val moment = main.fragment.hostController.sceneModel.momentModel.moment
            idleUntil { !moment.isLive() }
            assertFalse(moment.isLive())
            assertEquals(15 * TimeUtils.HOUR_MS, moment.localTime - moment.localDay)
        } finally {
            main.finish()
        }
    }

    @Test
    fun appCenterStartsWithTheApp() {
        val main = MainScreenRun()
        try {
            assertSame(main.activity.application, AppCenter.application)
            assertEquals(listOf(Analytics::class.java, Crashes::class.java, Distribute::class.java), AppCenter.services)
        } finally {
            main.finish()
        }
    }
}
