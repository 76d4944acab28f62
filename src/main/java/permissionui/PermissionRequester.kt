package permissionui

import android.app.Activity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import landscape.storage.PermissionCallback

/**
 * Asks Android for runtime permissions on behalf of a fragment or an activity and hands each
 * answer to the callback of its request code. The owner passes its onRequestPermissionsResult on.
 */
class PermissionRequester private constructor(private val fragment: Fragment?, private val activity: Activity?) {
    private val pending = HashMap<Int, PermissionCallback>()

    constructor(fragment: Fragment) : this(fragment, null)

    constructor(activity: Activity) : this(null, activity)

    /**
     * A second request with the same code replaces the first one's callback.
     */
    fun request(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        pending[requestCode] = callback
        if (fragment != null) {
            @Suppress("DEPRECATION")
            fragment.requestPermissions(permissions, requestCode)
        } else {
            ActivityCompat.requestPermissions(checkNotNull(activity), permissions, requestCode)
        }
    }

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) =
        request(requestCode, permissions, callback)

    fun hasRequest(requestCode: Int): Boolean = pending.containsKey(requestCode)

    fun handles(requestCode: Int): Boolean = hasRequest(requestCode)

    fun isOwnRequest(requestCode: Int): Boolean = hasRequest(requestCode)

    fun isOwnRequestCode(requestCode: Int): Boolean = hasRequest(requestCode)

    /**
     * Answers and forgets the request; a code this requester did not issue is ignored.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = pending.remove(requestCode) ?: return
        callback.onPermissionResult(grantResults)
    }

    fun handleResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        onRequestPermissionsResult(requestCode, permissions, grantResults)

    /**
     * Drops the waiting requests: answers that arrive later reach no callback.
     */
    fun dispose() {
        pending.clear()
    }
}
