// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

/**
 * The map's view; its map is handed out once [onCreate] has run, on the next main-loop turn.
 */
class MapView(context: Context) : FrameLayout(context) {
    private var map: GoogleMap? = null

    fun onCreate(savedInstanceState: Bundle?) {
        map = GoogleMap(this)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { map?.let { callback.onMapReady(it) } }
    }

    fun onStart() {
    }

    fun onStop() {
    }

    fun onDestroy() {
        map = null
    }
}
