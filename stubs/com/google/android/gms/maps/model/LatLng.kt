// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps.model

/**
 * A place in degrees; the longitude is normalised into [-180, 180), as the SDK's is.
 */
class LatLng(@JvmField val latitude: Double, longitude: Double) {
    @JvmField val longitude = if (longitude >= -180 && longitude < 180) longitude else ((longitude + 180) % 360 + 360) % 360 - 180
}
