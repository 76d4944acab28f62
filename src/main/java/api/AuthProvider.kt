package api

import yo.lib.mp.model.radar.AuthenticationData

/**
 * Gives the radar provider's authentication without asking its server.
 */
interface AuthProvider {
    fun getAuthenticationData(): AuthenticationData
}
