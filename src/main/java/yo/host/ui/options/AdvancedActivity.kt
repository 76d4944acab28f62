/*
 * Shows the advanced settings in the window's content view; the settings model is taken from a
 * ViewModelProvider scoped to the fragment.
 */
package yo.host.ui.options

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.host.HostActivity
import app.host3.Host
import app.settings.AdvancedSettingsScreen
import app.settings.SettingsScreen
import app.settings2.SettingsBaseFragment
import yo.app.R

/**
 * Hosts the advanced settings screen in the window's content view.
 */
class AdvancedActivity : HostActivity(Host.hostConfig, android.R.id.content) {

    override fun onHostReady(savedInstanceState: Bundle?) {
    }

    /**
     * The host activity places this fragment in android.R.id.content, the container passed to its
     * constructor.
     */
    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return AdvancedSettingsFragment()
    }

    class AdvancedSettingsFragment : SettingsBaseFragment(R.xml.advanced_settings) {
        override fun createSettingsModel(): SettingsScreen {
            // The model is scoped to this fragment, so a fragment recreated after a configuration
            // change gets the same screen model back.
            return ViewModelProvider(this).get(AdvancedSettingsScreen::class.java)
        }
    }
}
