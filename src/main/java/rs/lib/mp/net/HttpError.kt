package rs.lib.mp.net

import rs.lib.mp.RsError

/**
 * A server answered with a status code other than success.
 */
class HttpError(
    val statusCode: Int,
    message: String?,
    details: String?,
) : RsError("httpError", message, details)
