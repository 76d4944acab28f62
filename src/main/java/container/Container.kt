package container

import app.host3.GoogleMapProviderFactory
import maps.MapProviderFactory

/**
 * Hands out the app's map provider.
 */
object Container {
    private val factory: MapProviderFactory by lazy { GoogleMapProviderFactory() }

    fun getMapFactory(): MapProviderFactory = factory
}
