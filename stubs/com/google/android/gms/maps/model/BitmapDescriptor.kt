// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps.model

/**
 * A marker image: a drawable resource.
 */
class BitmapDescriptor internal constructor(internal val resId: Int)
