// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

/**
 * A camera move: the position it makes of the current one.
 */
class CameraUpdate internal constructor(internal val move: (CameraPosition) -> CameraPosition)
