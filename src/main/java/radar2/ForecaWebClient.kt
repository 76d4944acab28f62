/*
 * Talks to a Foreca radar web service through Retrofit, with lenient JSON that ignores unknown
 * keys. Calls are blocking, so IOExceptions reach the caller. authenticate returns data from
 * cachedAuthSource if one is set; otherwise it posts the credentials and parses the JSON result.
 * fetchTile returns tile bytes on success, an empty array on HTTP 400 and null on other failures.
 */
package radar2

import app.download.HttpClientHolder
import app.log.Logger
import app.services.CrashlyticsFacade
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.radar.AuthenticationData
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class ForecaWebClient(baseUrl: String) {
    /**
     * Built at construction; checkNotNull throws IllegalStateException if HttpClientHolder has no
     * client yet.
     */
    private val service: ForecaService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(Json { configureJson(this) }.asConverterFactory("application/json".toMediaType()))
        .client(checkNotNull(HttpClientHolder.client))
        .build()
        .create(ForecaService::class.java)
    /**
     * When set, authenticate answers from it and makes no request.
     */
    var cachedAuthSource: AuthSource? = null

    private fun configureJson(json: JsonBuilder) {
        json.ignoreUnknownKeys = true
        json.isLenient = true
    }


    private fun bytesToString(bytes: ByteArray): String? = try {
        String(bytes, kotlin.text.Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    @Throws(IOException::class)
    private fun logResponse(request: Request, response: Response<*>): ByteArray {
        if (response.code() == 400) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                val text = bytesToString(errorBody.bytes())
                if (text != null && text.contains("Invalid date format")) {
                    Logger.info("ForecaRetrofitWebClient", "handleTileErrorResponse: url=${request.url}, $text")
                    CrashlyticsFacade.recordException(IllegalArgumentException(text))
                }
            }
        }
        return byteArrayOf()
    }

    @Throws(IOException::class)
    fun authenticate(login: String, password: String): AuthenticationData? {
        val authSource = cachedAuthSource
        if (authSource != null) {
            return authSource.authenticationData
        }
        val call = checkNotNull(service.authenticate(login, password))
        val response = call.execute()
        Logger.debug("ForecaRetrofitWebClient", "authenticate: resp code=${response.code()}")
        val body = response.body() ?: return null
        val json = String(body.bytes(), Charset.forName("utf-8"))
        val result = JsonHelper.parseResult(json) ?: return null
        val data = result.element
        if (data == null) {
            val error = result.error
            if (error != null) {
                CrashlyticsFacade.recordException(error)
            }
            return null
        }

        return AuthenticationData.Companion.parseJson(data)
    }

    @Throws(IOException::class)
    fun fetchTile(zoom: Int, x: Int, y: Int, requestTimeString: String, tileId: Int, authHeaderValue: String): ByteArray? {
        val call = checkNotNull(service.getTile(zoom, x, y, requestTimeString, tileId, authHeaderValue))
        Logger.debug("YoRadar::ForecaWebClient", "getTile: ${call.request().url}")
        val response = call.execute()
        val info = ("x=" + x + ", y=" + y + ", z=" + zoom + ", id=" + tileId + "  " + requestTimeString)
        Logger.debug("YoRadar::ForecaWebClient", "getTile: resp code=" + response.code() + " for " + info)
        // IOException — to be handled externally.

        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // A 400 gives a non-null empty array while a 404 gives null, so callers can tell the
            // two apart.
            if (response.code() == 400) {
                val request = call.request()
                val data = logResponse(request, response)
                return data
            }
            val data = response.errorBody() ?: ""
            Logger.debug("YoRadar::ForecaWebClient", "getTile: error=$data")
            return null
        }
        val tileBody = body.bytes()
        return tileBody
    }
}
