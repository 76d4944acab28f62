/*
 * Hosts the debug settings screen: the activity passes Host.hostConfig and the content view to
 * HostActivity, and its only fragment inflates R.xml.debug_settings and binds it to a
 * DebugSettingsViewModel.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.host.HostActivity;

import app.host3.Host;

import app.settings.DebugSettingsViewModel;
import app.settings.SettingsScreen;

import app.settings2.SettingsBaseFragment;

import yo.app.R;

public final class DebugSettingsActivity extends HostActivity {
    public DebugSettingsActivity() {
        super(Host.hostConfig, android.R.id.content);
    }

    @Override
    protected void onHostReady(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static final class DebugSettingsFragment extends SettingsBaseFragment {
        public DebugSettingsFragment() {
            super(R.xml.debug_settings);
        }

        @NonNull
        @Override
        public SettingsScreen createSettingsModel() {
            // ViewModelProviders scopes the model to this fragment, so the same instance is
            // returned across configuration changes while the fragment lives.
            return ViewModelProviders.of(this).get(DebugSettingsViewModel.class);
        }
    }
}
