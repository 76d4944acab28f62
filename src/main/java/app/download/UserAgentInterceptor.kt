package app.download

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends [userAgent] as the User-Agent header of every request.
 */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("User-Agent", userAgent).build()
        return chain.proceed(request)
    }
}
