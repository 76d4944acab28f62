/*
 * Hosts the units settings screen: the activity passes Host.getHostConfig() and the content view
 * to HostActivity, and its only fragment inflates R.xml.units_settings and binds it to a
 * UnitsSettingsScreen view model.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.host.HostActivity;

import app.host3.Host;

import app.settings.SettingsScreen;
import app.settings.UnitsSettingsScreen;

import app.settings2.SettingsBaseFragment;

import yo.app.R;

public final class UnitsSettingsActivity extends HostActivity {
    public UnitsSettingsActivity() {
        super(Host.getHostConfig(), android.R.id.content);
    }

    @Override
    protected void onHostReady(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }

    public static final class UnitsSettingsFragment extends SettingsBaseFragment {
        public UnitsSettingsFragment() {
            super(R.xml.units_settings);
        }

        @NonNull
        @Override
        public SettingsScreen createSettingsModel() {
            // ViewModelProvider keyed on this fragment returns the same UnitsSettingsScreen across
            // configuration changes, so settings state is not rebuilt on rotation.
            return new ViewModelProvider(this).get(UnitsSettingsScreen.class);
        }
    }
}
