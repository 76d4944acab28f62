// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var alpha = 1f
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun icon(descriptor: BitmapDescriptor): MarkerOptions = apply { icon = descriptor }

    fun alpha(value: Float): MarkerOptions = apply { alpha = value }
}
