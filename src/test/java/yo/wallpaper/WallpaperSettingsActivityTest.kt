/*
 * Checks that the wallpaper settings screen shows the stored dark-glass value and writes a change
 * back to the options store. The test loads options through the local server rule, marks the host
 * loaded and stores false. It then opens the activity, flips the switch and pauses the activity.
 * Loading a fresh Options afterwards shows whether the pause saved the value.
 */
package yo.wallpaper

import android.os.Looper
import androidx.preference.SwitchPreferenceCompat
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.WallpaperSettings
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WallpaperSettingsActivityTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun showsTheStoredDarkGlassAndSavesItWhenLeft() {
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        // Guarded so the host's load-finished step runs only when loading has not already
        // finished.
        if (!Host.isLoadFinished) Host.onLoadFinished()
        WallpaperSettings.setDarkGlass(false)
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as WallpaperSettingsActivity.SettingsFragment
        val glass = checkNotNull(fragment.findPreference<SwitchPreferenceCompat>("darkGlass"))
        assertEquals("Dark glass", glass.title.toString())
        assertFalse(glass.isChecked)

        glass.isChecked = true
        controller.pause()

        // A new Options instance loaded again from storage shows that the value was saved, not
        // only held in memory.
        YoModel.options = Options()
        local.run(checkNotNull(YoModel.options.loadTask))
        assertTrue(WallpaperSettings.isDarkGlass())
    }
}
