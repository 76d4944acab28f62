/*
 * Manages the bearer token for radar tile requests and fetches tiles with it. loadTile checks the
 * token held by YoModel.radar and calls tryAuthenticate when it is not valid. ensureAuthenticated
 * then asks ForecaWebClient for new data, stamps it with the local time and a "Bearer" header
 * value, and publishes it to YoModel.radar, where loadTile reads it. Failures are logged, and
 * callers get false or null.
 */
package radar2

import app.auth.ServerCredentials
import app.log.Logger
import app.services.AnalyticsFacade
import core.DebugFlags
import core.Log
import core.Platform
import kotlinx.serialization.SerializationException
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData
import java.io.IOException

class RadarAuthManager(private val webClient: ForecaWebClient) {
    private var authData: AuthenticationData? = null

    private fun isAuthValid(): Boolean {
        if (authData == null) return false

        // Elapsed milliseconds divided by 1000 gives seconds. For example, data stamped 3,600,000
        // ms ago gives 3600 and is valid only if expiresIn is greater than 3600.
        val days = (Platform.getTime() - authData!!.timestamp) / 1000L
        return days < authData!!.expiresIn
    }

    @Throws(IOException::class)
    private fun ensureAuthenticated(): Boolean {
        if (authData != null && isAuthValid()) return true

        // Cleared before the request, so a failed attempt leaves no expired data behind.
        authData = null

        val authData = webClient.authenticate(checkNotNull(ServerCredentials.login), checkNotNull(ServerCredentials.password))
        logAction("auth")
        Logger.verbose("YoRadar::ForecaWebClient", "authenticate: success=${authData != null}")
        if (authData != null) {
            // The expiry is measured from the local time of receipt, not from any time sent by the
            // server.
            authData.timestamp = Platform.getTime()
            authData.authHeaderValue = "Bearer ${authData.accessToken}"
            this.authData = authData
            YoModel.radar.authenticationData = authData
            return true
        }
        return false
    }

    private fun logAction(action: String) {
        AnalyticsFacade.logEvent("radar_foreca", mapOf("action" to action))
    }

    fun loadTile(x: Int, y: Int, zoom: Int, tileId: Int, time: String): ByteArray? {
        val radar = YoModel.radar
        if (!radar.isAuthenticationDatValid()) {
            if (!tryAuthenticate()) return null
        }
        // The header comes from the model, not from this manager's own field.
        val authHeaderValue = YoModel.radar.authenticationData?.authHeaderValue ?: return null
        var result: ByteArray? = null

        try {
            result = webClient.fetchTile(zoom, x, y, time, tileId, authHeaderValue)
            // Logged only if fetchTile returns without throwing; a null result is still counted.
            logAction("tile")
        } catch (e: Exception) {
            Log.logException(e)
        }
        return result
    }

    /**
     * Synchronized, so concurrent tile loads authenticate one at a time. A caller that waited
     * finds valid data and returns true without a request.
     */
    @Synchronized
    fun tryAuthenticate(): Boolean {
        try {
            return ensureAuthenticated()
        } catch (e: SerializationException) {
            if (DebugFlags.enabled) {
                // In debug builds a serialization failure is rethrown wrapped, so bad JSON is not
                // just logged.
                throw IllegalStateException(e)
            } else {
                Log.logException(e)
            }
        } catch (e: Exception) {
            Log.logException(e)
        }
        return false
    }


    companion object {
    }
}
