/*
 * Small helpers for URL strings: decoding through StringCodec, percent-encoding with Android's
 * Uri, and taking a URI's last path segment.
 */
package app.download

import android.net.Uri
import app.codec.StringCodec

object UrlUtils {

    /**
     * Any exception from decoding yields null instead of propagating.
     */
    fun toBytes(value: String): ByteArray? {
        return try {
            StringCodec.decode(value)
        } catch (e: Exception) {
            null
        }
    }


    fun encode2(value: String): String {
        return Uri.encode(value)
    }

    fun lastPathSegment(uri: String): String {
        return checkNotNull(Uri.parse(uri).lastPathSegment)
    }

}
