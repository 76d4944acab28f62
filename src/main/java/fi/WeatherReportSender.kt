package fi

import app.download.HttpClientHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import yo.lib.mp.model.server.YoServer
import java.io.IOException

/**
 * Sends one weather report of the user to the weather server; the result callback gets whether
 * the server took it.
 */
class WeatherReportSender {
    private var onResult: ((Boolean) -> Unit)? = null

    fun setOnResult(callback: (Boolean) -> Unit) {
        onResult = callback
    }

    fun send(params: Map<String, String>): Handle {
        val url = (YoServer.getServerUrl() + "/report_weather").toHttpUrl().newBuilder()
        for ((name, value) in params) {
            url.addQueryParameter(name, value)
        }
        val call = HttpClientHolder.client.newCall(Request.Builder().url(url.build()).build())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult?.invoke(false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { onResult?.invoke(it.isSuccessful) }
            }
        })
        return Handle(call)
    }

    /**
     * A report on its way; cancelling drops it.
     */
    class Handle(private val call: Call) {
        fun cancel() {
            call.cancel()
        }
    }
}
