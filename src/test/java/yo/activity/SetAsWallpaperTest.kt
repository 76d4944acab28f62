package yo.activity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule

/**
 * Settings → Wallpaper → "Set As Wallpaper" closes the settings with 7, and the main screen
 * offers the app's live wallpaper as the menu's item does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class SetAsWallpaperTest {
    @get:Rule
    val local = LocalServerRule()

    private var main: MainScreenRun? = null

    @After
    fun tearDown() {
        main?.finish()
    }

    @Test
    fun settingsSetAsWallpaperOpensTheSystemsWallpaperChooser() {
        val run = MainScreenRun().also { main = it }
        run.fragment.openSettings()
        shadowOf(run.activity).receiveResult(run.nextStarted(), 7, null)
        assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", run.nextStarted().action)
    }
}
