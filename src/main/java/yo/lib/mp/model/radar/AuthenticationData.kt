/*
 * Holds an access token parsed from the auth response; CapabilitiesLoadTask later sets timestamp
 * and authHeaderValue before YoRadar caches it.
 */
package yo.lib.mp.model.radar

import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class AuthenticationData {
	var tokenType: String? = null
	@JvmField var expiresIn = 0
	@JvmField var timestamp = 0L
	@JvmField var accessToken: String? = null
    @JvmField var authHeaderValue: String? = null

	companion object {
		fun parseJson(json: JsonElement): AuthenticationData? {
			// token_type and access_token are required, else the parse returns null; a missing
			// expires_in becomes 0.
			val tokenType = JsonHelper.getString(json, "token_type") ?: return null
			val expiresIn = JsonHelper.getInt(json, "expires_in", 0)
			val accessToken = JsonHelper.getString(json, "access_token") ?: return null
			val result = AuthenticationData()
			result.tokenType = tokenType
			result.expiresIn = expiresIn
			result.accessToken = accessToken
			return result
		}
	}
}
