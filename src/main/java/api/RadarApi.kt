package api

import radar2.AuthSource
import radar2.ForecaWebClient
import radar2.RadarAuthManager

/**
 * The radar provider at [baseUrl]: its tiles, signed in on first use.
 */
class RadarApi(private val baseUrl: String) {
    private var authProvider: AuthProvider? = null

    private val authManager: RadarAuthManager by lazy {
        val client = ForecaWebClient(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        authProvider?.let { client.cachedAuthSource = AuthSource(it.getAuthenticationData()) }
        RadarAuthManager(client)
    }

    /**
     * Takes the authentication from [provider] instead of the server; set before the first tile.
     */
    fun setAuthProvider(provider: AuthProvider) {
        authProvider = provider
    }

    /**
     * The PNG bytes of one tile of radar image [imageId] at [time] (ISO 8601), or null.
     */
    fun loadTile(x: Int, y: Int, zoom: Int, imageId: Int, time: String): ByteArray? =
        authManager.loadTile(x, y, zoom, imageId, time)
}
