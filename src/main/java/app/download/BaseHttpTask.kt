package app.download

import rs.lib.mp.task.Task3

/**
 * Shared request options and response metadata for HTTP tasks; headers default to an empty map.
 */
abstract class BaseHttpTask(
    val url: String
) : Task3() {
    var manual: Boolean = false
    var mimeType: String? = null
    /**
     * Where the request was made; recorded with the download.
     */
    var callerStack: Exception? = null
    var responseHeaders: Map<String, String>? = null
    var responseContentType: String? = null

    // options
    var headers: Map<String, String> = emptyMap()

    companion object
}
