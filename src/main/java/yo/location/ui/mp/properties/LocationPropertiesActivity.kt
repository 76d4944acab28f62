/*
 * Hosts the location properties screen. Once the host is ready it inflates the activity layout,
 * and it creates the properties fragment with the launching intent's extras as its arguments.
 */
package yo.location.ui.mp.properties

import android.os.Bundle
import app.host.HostActivity
import app.melvabex.LocationPropertiesFragment
import app.resources.LayoutIds
import app.resources.ViewIds
import yo.lib.mp.model.YoModel

class LocationPropertiesActivity : HostActivity(YoModel.buildAsyncAccess(), ViewIds.locationPropertiesContainer) {
    override fun onHostReady(activityState: Bundle?) {
        this.setContentView(LayoutIds.locationPropertiesActivity)
    }

    override fun createFragment(activityState: Bundle?): LocationPropertiesFragment {
        val fragment = LocationPropertiesFragment()
        // The extras are passed on as they are, so whatever the caller put in the intent reaches
        // the fragment.
        fragment.setArguments(this.getIntent().getExtras())
        return fragment
    }

    companion object
}
