package app.codec

import android.util.Base64

/**
 * Bytes carried in text as Base64.
 */
object StringCodec {
    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    fun decode(value: String): ByteArray = Base64.decode(value, Base64.DEFAULT)
}
