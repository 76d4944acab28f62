/*
 * Hosts the location search fragment as a picker and turns its picks into an activity result. The
 * fragment's view model sends launch requests and pick results. The activity subscribes to them
 * either in createFragment for a new fragment or, after restore, in onHostReady. A pick is saved
 * as a recent, returned as the "locationId" extra, and closes the activity without animation.
 * Launch request 13 opens platform settings through ActivityResultController, and the outcome goes
 * back to the fragment as request 13.
 */
package yo.location.ui.mp.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.host.ActivityResultController
import app.host.HostActivity
import picker.PickLocationResult
import platform.PlatformSettings
import ui.ActivityResultEvent
import app.resources.LayoutIds
import app.resources.ViewIds
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.LocationManager

class LocationPickerActivity : HostActivity(YoModel.buildAsyncAccess(), ViewIds.locationPickerContainer) {
    /**
     * Set in onHostReady; onActivityResult and the settings launch both read it.
     */
    private lateinit var activityResultController: ActivityResultController

    private fun handleLaunchRequest(event: ActivityResultEvent) {
        this.startActivityRequest(event)
    }

    private fun handlePickResult(result: PickLocationResult) {
        saveRecentLocation(result.locationId, result.isHome)
        val data = Intent()
        // A home pick returns the marker "#home" in place of its id.
        data.putExtra("locationId", if (result.isHome) "#home" else result.locationId)
        setResult(Activity.RESULT_OK, data)
        // TextUtils.isEmpty is also true for null. In that case the cancel replaces the OK result
        // set above and carries no data, so an empty pick reads as no choice.
        if (TextUtils.isEmpty(result.locationId)) {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
        // Passing zero for both animations turns off the closing transition.
        overridePendingTransition(0, 0)
    }

    private fun startActivityRequest(event: ActivityResultEvent) {
        // request code for opening the platform settings screen
        if (event.requestCode == 13) {
            val settingsIntent: Intent = PlatformSettings.Companion.createIntent()
            // The settings screen's result is routed back to the search fragment.
            this.activityResultController.resultEvent.observe({ this.forwardToFragmentResult(it) })
            this.activityResultController.startForResultFromActivity(this, settingsIntent)
        }
    }

    private fun forwardToFragmentResult(event: ActivityResultController.ActivityResult) {
        // With no current fragment, the result is dropped.
        val fragment = this.currentFragment as LocationSearchFragment?
        fragment?.onActivityResult(13, event.resultCode, event.data)
    }

    private fun saveRecentLocation(locationId: String?, isHome: Boolean) {
        // Only ids that are non-empty, not home and not yet recent get past these three checks.
        if (locationId == null || locationId.isEmpty()) {
            return
        }
        if (isHome) {
            return
        }
        val locationManager: LocationManager = YoModel.locationManager
        if (locationManager.hasRecent(locationId)) {
            return
        }
        // apply commits the new recent and any purged old ones.
        locationManager.addRecentAndPurgeOld(locationId)
        locationManager.apply()
        // A recent is listed, stored and read back only with its info in LocationInfoCache: the
        // recents are stored again once it has loaded.
        val request = LocationInfoRequest(locationId)
        request.clientItem = "LocationPickerActivity"
        val task = LocationInfoLoadTask(request)
        task.onFinishSignal.addOnce {
            // Flags the recents as changed, so apply stores them again now that their info has
            // loaded.
            locationManager.requestDelta().recents = true
            locationManager.apply()
        }
        task.start()
    }

    protected override fun onBackRequested() {
        val fragment = this.currentFragment as LocationSearchFragment?
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackRequested()
        }
        overridePendingTransition(0, 0)
    }

    protected override fun onHostReady(activityState: Bundle?) {
        this.setContentView(LayoutIds.locationPickerActivity)
        this.activityResultController = ActivityResultController()
        // A search restored from saved state hands its picks here as one createFragment makes.
        val restored = this.currentFragment as LocationSearchFragment?
        restored?.viewModel?.launchRequests?.observe({ this.handleLaunchRequest(it) })
        restored?.viewModel?.pickResults?.observe({ this.handlePickResult(it) })
    }

    override fun createFragment(activityState: Bundle?): LocationSearchFragment {
        val fragment: LocationSearchFragment = LocationSearchFragment.Companion.newPickerInstance()
        fragment.viewModel.launchRequests.observe({ this.handleLaunchRequest(it) })
        fragment.viewModel.pickResults.observe({ this.handlePickResult(it) })
        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for requests the controller started stop here; all others go to the default
        // handling.
        if (activityResultController.handleActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object
}
