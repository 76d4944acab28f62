package yo.host.ui.landscape.card;

import android.os.Bundle;

import yo.app.R;

import app.host.HostActivity;

import calreno.CalreNoFragment;

import res.Layouts;

import yo.lib.mp.model.YoModel;

/**
 * Same fragment and layout as CalreNoActivity, but the host is built from an async model
 * access and the default weather panel.
 */
public final class CalreNoDialogActivity extends HostActivity {

    public CalreNoDialogActivity() {
        super(YoModel.buildAsyncAccess(), R.id.fragment_container);
    }

    @Override
    protected void onHostReady(Bundle savedInstanceState) {
        setContentView(Layouts.activity_landscape_card);
    }

    @Override
    protected CalreNoFragment createFragment(Bundle savedInstanceState) {
        CalreNoFragment result = new CalreNoFragment();
        // Intent extras pass straight through as fragment arguments; a launch without extras gives
        // the fragment null arguments.
        result.setArguments(getIntent().getExtras());
        return result;
    }
}
