package permissionui

import android.app.Activity
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import landscape.storage.PermissionCallback

/**
 * Asks for runtime permissions from an activity or a fragment and hands each result to the
 * callback given with its request code.
 */
class PermissionRequester private constructor(private val activity: Activity?, private val fragment: Fragment?) {
    private val callbacks = SparseArray<PermissionCallback>()

    constructor(activity: Activity) : this(activity, null)

    constructor(fragment: Fragment) : this(null, fragment)

    @Suppress("DEPRECATION")
    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        callbacks.put(requestCode, callback)
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode)
        } else {
            ActivityCompat.requestPermissions(checkNotNull(activity), permissions, requestCode)
        }
    }

    /**
     * True while a request with this code waits for its result.
     */
    fun isOwnRequestCode(requestCode: Int): Boolean = callbacks.indexOfKey(requestCode) >= 0

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = callbacks.get(requestCode) ?: return
        callbacks.remove(requestCode)
        callback.onPermissionResult(grantResults)
    }

    fun dispose() {
        callbacks.clear()
    }
}
