/*
 * Builds the auth and capabilities URLs from a base URL, adding separators only when the text does
 * not already end with them.
 */
package yo.lib.mp.model.radar

object RadarServer {

	private const val authPath = "authorize/token"

	private const val capabilitiesPath = "api/v1/capabilities"

	const val authorizationHeader = "Authorization"

	private fun appendIfMissing(sb: StringBuilder, c: Char) {
		// sb.last() throws NoSuchElementException on an empty builder, so baseUrl must not be
		// empty.
		if (sb.last() == c) return
		sb.append(c)
	}

	fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
		val sb = StringBuilder()
		sb.append(baseUrl)
		appendIfMissing(sb, '/')
		sb.append(authPath)
		appendIfMissing(sb, '?')
		sb.append("user=")
		sb.append(user)
		appendIfMissing(sb, '&')
		sb.append("password=")
		sb.append(password)
		return sb.toString()
	}

	fun buildCapabilitiesUrl(baseUrl: String): String {
		val sb = StringBuilder()
		sb.append(baseUrl)
		appendIfMissing(sb, '/')
		sb.append(capabilitiesPath)
		return sb.toString()
	}
}
