/*
 * Reads a whole stream as text with the platform default charset, in 8096-char chunks, and parses
 * it as a JsonElement. An empty stream returns null instead of a parse error.
 */
package rs.lib.mp.json

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import kotlinx.serialization.json.JsonElement

object JsonStreamReader {

    @Throws(IOException::class)
    fun readJson(stream: InputStream): JsonElement? {
        val reader: Reader = InputStreamReader(stream)
        val builder = StringBuilder()
        val buffer = CharArray(8096)
        var readLength: Int
        while (reader.read(buffer).also { readLength = it } != -1) {
            builder.append(buffer, 0, readLength)
        }
        val text = builder.toString()
        return if ("" == text) null else JsonHelper.parseElement(text)
    }
}
