/*
 * Supplies maps by creating a YoGoogleMap for the given activity. Only code in the same module can
 * construct it.
 */
package app.host3

import android.app.Activity
import maps.MapProviderFactory
import maps.MapView
import yo.host.map.YoGoogleMap

class GoogleMapProviderFactory internal constructor(): MapProviderFactory {
    override fun createMap(activity: Activity): MapView = YoGoogleMap(activity)
}
