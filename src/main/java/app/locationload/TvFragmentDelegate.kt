/*
 * Adapts the TV fragment to AndroidHostController. Construction stores the fragment and subscribes
 * a back handler to its event dispatcher, and onDisposed unsubscribes that same handler.
 * Permission requests, volume, popups and start navigation go to the TvFragment or its root
 * fragment, which the code gets by casting fragment to TvFragment.
 */
package app.locationload

import android.view.View
import app.host2.AndroidHostController
import app.host3.Host
import core.Platform
import landscape.storage.PermissionCallback
import app.activity.ActivityUtils
import yo.tv.TvFragment

class TvFragmentDelegate(fragment: TvFragment, androidView: View):
    AndroidHostController(fragment.requireActivity(), androidView, "tvApp") {

    /**
     * Kept in a field so onDisposed can unsubscribe the same instance that init subscribed.
     */
    private val backHandler: (Any?) -> Unit = { handleBack() }

    init {
        this.fragment = fragment
        fragment.getEventDispatcher().subscribe(backHandler)
    }

    /**
     * The start screen, shown while no location is known: the navigation panel, where the
     * location is asked for.
     */
    val startController = StartController()

    inner class StartController {
        fun start() {
            // Posted to the main thread, so navigation opens after the current call returns rather
            // than inside it.
            Platform.mainThread().post { (fragment as TvFragment).getRootFragment().openNavigation() }
        }
    }

    private fun handleBack() {
        onBackPressed()
    }

    override fun requestPermissionsFor(permissions: Array<String>, callback: PermissionCallback) {
        (fragment as TvFragment).requestPermissions(permissions, callback)
    }

    override fun showPendingPopup() {
        val rootFragment = (fragment as TvFragment).getRootFragment()
        val uiModel = Host.shared.model.locationManager
        // The root fragment's handler is chosen by whether the location manager has a fixedHomeId.
        if (uiModel.fixedHomeId == null) {
            rootFragment.handleNoFixedHome()
        } else {
            rootFragment.handleFixedHome()
        }
    }

    /**
     * The window has just set its sounds to the whole volume setting; the TV plays at its own.
     */
    override fun doAfterPreload() {
        super.doAfterPreload()
        (fragment as TvFragment).applyVolume()
    }

    /**
     * Unsubscribed before super.onDisposed, so no back event reaches the controller during or
     * after its disposal.
     */
    override fun onDisposed() {
        (fragment as TvFragment).getEventDispatcher().unsubscribe(backHandler)
        super.onDisposed()
    }

    override fun applyOrientation(orientation: Int) {
        val activity = fragment.requireActivity()
        ActivityUtils.updateOrientation(activity)
    }
}
