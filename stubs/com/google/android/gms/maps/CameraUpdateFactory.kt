// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate { CameraPosition(latLng, zoom) }

    @JvmStatic
    fun zoomIn(): CameraUpdate = CameraUpdate { CameraPosition(it.target, it.zoom + 1) }

    @JvmStatic
    fun zoomOut(): CameraUpdate = CameraUpdate { CameraPosition(it.target, it.zoom - 1) }
}
