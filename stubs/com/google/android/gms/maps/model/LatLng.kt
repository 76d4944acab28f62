// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
