// Stands in for the Google Maps SDK (Play services maps), which is not available here.
package com.google.android.gms.maps.model

import android.content.Context

/**
 * A map style: the JSON text of a raw resource.
 */
class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int): MapStyleOptions =
            MapStyleOptions(context.resources.openRawResource(resourceId).use { String(it.readBytes(), Charsets.UTF_8) })
    }
}
