/*
 * Checks that the water switch on the advanced settings screen writes through to GeneralOptions.
 * The option is set on and the screen is built. Its preference fragment is found in the content
 * container, and calling the switch's change listener with false must leave the option off.
 */
package yo.host.ui.options

import android.os.Looper
import androidx.preference.SwitchPreferenceCompat
import app.host3.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdvancedActivityTest {
    @Test
    fun theWaterSwitchTurnsPhotoLandscapeWaterOff() {
        if (!Host.isLoadFinished) Host.onLoadFinished()
        // A known on value makes the switch start checked, so the later false is a real change.
        GeneralOptions.toShowWaterInPhotoLandscapes = true
        val activity = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as AdvancedActivity.AdvancedSettingsFragment
        val water = checkNotNull(fragment.findPreference<SwitchPreferenceCompat>("show_water"))
        assertTrue(water.isChecked)

        // callChangeListener runs the fragment's listener without a click. The assertion observes
        // what that listener writes, not the switch's own checked state.
        water.callChangeListener(false)

        assertFalse(GeneralOptions.toShowWaterInPhotoLandscapes)
    }
}
