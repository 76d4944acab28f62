package y8

import android.content.Context
import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.host2.AndroidHostController
import landscape.storage.PermissionCallback

/**
 * The window of the daydream (the screen saver), the host's state 2, which shows no dialogs: the
 * home's landscape and weather on the view that the dream shows.
 */
class DaydreamWindow(context: Context, androidView: ViewGroup) : AndroidHostController(context, androidView, "daydream") {
    init {
        state = 2
        container = androidView
        // The dream is no fragment's: one that is never added stands in, so the main screen's
        // fragment is never found here.
        fragment = Fragment()
    }

    /** Shows the model's latest state, a weather alert among it, on the daydream's screen. */
    fun refreshDaydream() {
        doRefresh()
    }

    /**
     * The dream asks the user nothing: a permission it would need is denied.
     */
    override fun requestPermissionsFor(permissions: Array<String>, callback: PermissionCallback) {
        callback.onPermissionResult(IntArray(permissions.size) { PackageManager.PERMISSION_DENIED })
    }

    override fun showPendingPopup() {
    }

    override fun applyOrientation(orientation: Int) {
    }
}
