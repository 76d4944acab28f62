// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps.model

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
