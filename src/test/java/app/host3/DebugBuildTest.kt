/*
 * Marks the Robolectric application debuggable, then attaches the host to it and runs by hand the
 * loads the menu needs, through the local server rule. These are the options, the landscape
 * repository if it has a load task, the location manager's start and London's location info by its
 * "gn:2643743" id. The menu is then built for that location.
 */
package app.host3

import android.content.pm.ApplicationInfo
import app.host.MenuViewModel
import core.DebugFlags
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.DebugOptions

/**
 * A debuggable build (aapt's --debug-mode) starts as a debug build: its menu offers the debug item.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DebugBuildTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Both debug switches are process-wide, so they are reset after each test even when the test
     * fails.
     */
    @After
    fun releaseBuild() {
        DebugFlags.isDebug = false
        DebugOptions.isDebugMode = false
    }

    @Test
    fun aDebuggableBuildsMenuOffersTheDebugItem() {
        val app = RuntimeEnvironment.getApplication()
        // The flag is set before attachApplication so the application is already debuggable when
        // the host attaches; an or keeps the flags already set.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        Host.attachApplication(app)
        // The attach must have created an options load task; checkNotNull fails the test at once
        // if it did not.
        local.run(checkNotNull(YoModel.options.loadTask))
        // The landscape repository may have no load task, and then nothing is run.
        YoModel.landscapeRepo.loadTask?.let { local.run(it) }
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:2643743").also { it.clientItem = "test" }))
        val menu = MenuViewModel()
        menu.locationInfo = LocationInfoCache.get("gn:2643743")
        menu.refresh()
        assertTrue(menu.items.any { it.id == "debug" })
    }
}
