/*
 * Starts the main screen with a fixed home, turns on the process-wide DebugFlags.isDebug, and
 * presses Back. The test then waits for a dialog to show and checks that the activity is not
 * finishing.
 */
package app.main

import core.DebugFlags
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule

/**
 * In a debug build, Back on the main screen with nothing to go back to opens the debug screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class DebugBackKeyTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * isDebug is process-wide, so it is set back to false after each test, even a failed one.
     */
    @After
    fun releaseBuild() {
        DebugFlags.isDebug = false
    }

    @Test
    fun backInADebugBuildOpensTheDebugScreen() {
        local.fixHome("gn:2950159")
        val main = MainScreenRun()
        try {
            // The flag is set only after MainScreenRun has started the screen, so the Back
            // handling is what sees it on.
            DebugFlags.isDebug = true
            main.activity.onBackPressed()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
            // Back did not fall through to closing the activity.
            assertFalse(main.activity.isFinishing)
        } finally {
            main.finish()
        }
    }
}
