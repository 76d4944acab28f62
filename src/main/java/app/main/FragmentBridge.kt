/*
 * Connects an Android host controller to a MainFragment: it forwards orientation, permission
 * requests and pending-popup refreshes to the fragment, and routes the fragment's back callbacks
 * to onBackPressed.
 */
package app.main

import android.view.View
import app.host2.AndroidHostController
import landscape.storage.PermissionCallback

/**
 * Host controller bound to a [MainFragment].
 */
class FragmentBridge(fragment: MainFragment, androidView: View) : AndroidHostController(fragment.requireActivity(), androidView, "app") {

    /**
     * Kept in a field so onDisposed can remove the exact instance that init registered.
     */
    private val backCallback: () -> Unit = {
        runBackAction(this@FragmentBridge)
    }

    init {
        this.fragment = fragment
        fragment.backCallbacks.addCallback(backCallback)
    }

    override fun applyOrientation(orientation: Int) {
        (fragment as MainFragment).orientation = orientation
    }

    private fun runBackAction(bridge: FragmentBridge) {
        val controller = bridge
        controller.onBackPressed()
    }

    override fun requestPermissionsFor(permissions: Array<String>, callback: PermissionCallback) {
        (fragment as MainFragment).requestPermissionsFrom(permissions, callback)
    }

    override fun showPendingPopup() {
        // While paused, the pending popup is skipped and the menu is not refreshed.
        if (isPaused) return
        (fragment as MainFragment).refreshMenu()
    }

    override fun onDisposed() {
        (fragment as MainFragment).backCallbacks.removeCallback(backCallback)
        super.onDisposed()
    }
}
