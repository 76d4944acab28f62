package build

import android.content.pm.PackageManager
import core.AppHolder

/**
 * What the device hardware can do.
 */
object DeviceCapabilities {
    /**
     * Home can follow the device position only where the device has a location provider.
     */
    @JvmStatic
    fun isHomeGeoAllowed(): Boolean =
        AppHolder.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
}
