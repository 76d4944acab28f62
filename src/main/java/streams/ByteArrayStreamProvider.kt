/*
 * Each open gives a fresh stream over the same array, read from its start.
 */
package streams

import java.io.ByteArrayInputStream
import java.io.InputStream

class ByteArrayStreamProvider(private val bytes: ByteArray) : StreamProvider {
    override fun open(): InputStream = ByteArrayInputStream(bytes)
}
