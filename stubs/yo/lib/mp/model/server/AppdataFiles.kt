// Part of the LocalServer stand-in: the app data server's files (landscape packs, water textures, sounds), placeholders kept in stubs/appdata.
package yo.lib.mp.model.server

import com.sun.net.httpserver.HttpExchange

/**
 * The files of the app data server ("appdata." under the root domain), read from the classpath
 * folder "appdata" at the request's path.
 */
internal object AppdataFiles {
    /**
     * Sends the file at the request's path; false, with nothing sent, when there is none.
     */
    fun answer(exchange: HttpExchange): Boolean {
        val path = exchange.requestURI.path.removePrefix("/")
        if (path.isEmpty() || path.endsWith("/")) return false
        val bytes = javaClass.classLoader.getResourceAsStream("appdata/$path")?.use { it.readBytes() } ?: return false
        val type = when (path.substringAfterLast('.')) {
            "zip" -> "application/zip"
            "jpg" -> "image/jpeg"
            "ogg" -> "audio/ogg"
            else -> "application/octet-stream"
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        return true
    }
}
