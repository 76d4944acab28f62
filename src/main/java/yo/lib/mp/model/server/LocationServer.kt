package yo.lib.mp.model.server

import java.net.URLEncoder

/**
 * Location search requests of the location server.
 */
object LocationServer {
    /**
     * [type] is the search kind and the path of the request ("search" or "full_search"); the
     * answer is a JSON array of at most [maxCount] places.
     */
    @JvmStatic
    fun composeLocationSearchUrl(serverUrl: String, filter: String, lang: String, maxCount: Int, type: String): String {
        return serverUrl + "/" + type + "?q=" + URLEncoder.encode(filter, "UTF-8") + "&lang=" + lang + "&max=" + maxCount
    }
}
