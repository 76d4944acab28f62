package device

import permissions.LocationPermissions

/**
 * Whether the app may read the device location.
 */
object LocationPermission {
    @JvmStatic
    fun isGranted(): Boolean = LocationPermissions.INSTANCE.hasLocationPermission()
}
