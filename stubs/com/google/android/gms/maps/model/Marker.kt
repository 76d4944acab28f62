// Stands in for the Google Maps SDK marker (Play services maps), which is not available here.
package com.google.android.gms.maps.model

class Marker(val id: String) {
    var isVisible: Boolean = true

    fun showInfoWindow() {
    }
}
