/*
 * Works like the advanced screen test, but for the debug settings. With
 * DebugOptions.isPanelVisible forced off, the debug_panel switch's change listener is called with
 * true, and the option must read back true.
 */
package yo.host.ui.options

import android.os.Looper
import androidx.preference.SwitchPreferenceCompat
import app.host3.Host
import core.AppHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.options.DebugOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DebugSettingsActivityTest {
    @Test
    fun switchingTheDebugPanelOnWritesTheOption() {
        AppHolder.attach(RuntimeEnvironment.getApplication())
        if (!Host.isLoadFinished) Host.onLoadFinished()
        // Forcing the option off first means a true result can only come from the listener call
        // below.
        DebugOptions.isPanelVisible = false
        val activity = Robolectric.buildActivity(DebugSettingsActivity::class.java).setup().get()
        // Idling runs work posted during setup, so the fragment is in place before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as DebugSettingsActivity.DebugSettingsFragment
        val panel = checkNotNull(fragment.findPreference<SwitchPreferenceCompat>("debug_panel"))

        panel.callChangeListener(true)

        assertTrue(DebugOptions.isPanelVisible)
    }
}
