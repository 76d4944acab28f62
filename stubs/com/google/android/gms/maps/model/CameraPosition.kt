// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps.model

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
