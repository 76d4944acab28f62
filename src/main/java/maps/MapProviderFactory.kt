package maps

import android.app.Activity

/**
 * Makes the maps of one map provider.
 */
interface MapProviderFactory {
    fun createMap(activity: Activity): MapView
}
