package app.download

import okhttp3.OkHttpClient

/**
 * Holds the client that openStream uses.
 */
object HttpClientHolder {

    /**
     * Shared client used by [OkHttpUtil]; it has to be set before first use.
     */
    @JvmStatic
    lateinit var client: OkHttpClient
}
