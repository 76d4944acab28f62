/*
 * Activity that shows a CalreNoFragment in the landscape card layout, with the launching intent's
 * extras as the fragment's arguments; HostActivity calls onHostReady and createFragment and places
 * the fragment into the container.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import app.host.HostActivity;

import calreno.CalreNoFragment;

import app.host3.Host;

import res.Layouts;

import yo.app.R;

/**
 * Hosts a CalreNoFragment placed in R.id.fragment_container.
 */
public final class CalreNoActivity extends HostActivity {

    public CalreNoActivity() {
        super(Host.hostConfig, R.id.fragment_container);
    }

    @Override
    protected void onHostReady(Bundle savedInstanceState) {
        setContentView(Layouts.activity_landscape_card);
    }

    @Override
    protected CalreNoFragment createFragment(Bundle savedInstanceState) {
        CalreNoFragment result = new CalreNoFragment();
        // The fragment gets the intent's extras unchanged, so whatever keys the caller put on the
        // intent reach the fragment.
        result.setArguments(getIntent().getExtras());
        return result;
    }
}
