/*
 * Hosts a RadarFragment inside the shared host configuration. Once the host is ready it hides the
 * action bar and inflates the map layout, and the fragment gets the launching intent's extras as
 * its arguments.
 */
package yo.radar;

import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.host.HostActivity;

import app.host3.Host;

import radar.RadarFragment;

import i18n.Localizer;

import yo.app.R;

public final class RadarActivity extends HostActivity {
    public RadarActivity() {
        super(Host.hostConfig, R.id.fragment_container);
    }

    @Override
    protected void onHostReady(Bundle savedInstanceState) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar may be absent, so it is only hidden when present.
            actionBar.hide();
        }

        try {
            setContentView(R.layout.activity_map);
        } catch (InflateException e) {
            Toast.makeText(this, Localizer.translate("Error"), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        Fragment fragment = new RadarFragment();
        // Every extra from the launching intent is handed to the fragment as its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
