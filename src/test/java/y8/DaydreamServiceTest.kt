/*
 * Checks that the app offers exactly one dream service and that, once given a window the way the
 * system gives one, the dream loads its landscape. The test builds the service, attaches a phone
 * window by hand, runs the dream's start calls, waits for the landscape, then undoes every step in
 * reverse.
 */
package y8

import android.content.Context
import android.content.Intent
import android.service.dreams.DreamService
import android.view.Window
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import yo.activity.Es3Gles
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule

/**
 * The screen saver the system offers shows the home's landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class DaydreamServiceTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theScreenSaverShowsTheLandscape() {
        val dreams = RuntimeEnvironment.getApplication().packageManager.queryIntentServices(Intent(DreamService.SERVICE_INTERFACE), 0)
        // single() throws unless exactly one service answers the dream intent, so a second dream
        // in the manifest also fails here.
        assertEquals(DaydreamService::class.java.name, dreams.single().serviceInfo.name)
        // Only create() runs here; the attach and dreaming calls follow by hand once the window is
        // in place.
        val controller = Robolectric.buildService(DaydreamService::class.java).create()
        val dream = controller.get()
        // The system gives the dream its window before the dream is attached to it.
        val window = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.policy.PhoneWindow"), ClassParameter(Context::class.java, dream)) as Window
        val windowManager = checkNotNull(dream.getSystemService(WindowManager::class.java))
        window.setWindowManager(windowManager, null, "dream")
        windowManager.addView(window.decorView, window.attributes)
        // DreamService keeps its window in this private field, which getWindow returns. The steps
        // follow the system's order: window first, then attach, then start.
        ReflectionHelpers.setField(dream, "mWindow", window)
        dream.onAttachedToWindow()
        dream.onDreamingStarted()
        try {
            val win = checkNotNull(dream.daydreamWindow)
            // Waits for both the loaded flag and the initialized landscape, so the asserts below
            // do not race the loading.
            idleUntil { win.isLandscapeLoaded && win.glView.landscapeHost.landscape.isInitialized }
            assertEquals(2, win.state)
            assertTrue(win.glView.landscapeHost.landscape.isInitialized)
        } finally {
            // Undoes the setup in reverse, so the dream stops before its window's view leaves the
            // window manager; this runs even when an assert fails.
            dream.onDreamingStopped()
            dream.onDetachedFromWindow()
            controller.destroy()
            windowManager.removeView(window.decorView)
        }
    }
}
