package streams

import java.io.InputStream

/**
 * Opens a new stream over the same content on every call.
 */
interface StreamProvider {
    fun open(): InputStream
}
