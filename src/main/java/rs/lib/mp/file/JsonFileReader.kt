package rs.lib.mp.file

import core.AppHolder
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * Reads JSON files from the app's assets.
 */
object JsonFileReader {
    /**
     * The file's JSON object; null when the text is not a JSON object. Throws IOException when the
     * file cannot be read.
     */
    fun read(path: String): JsonObject? {
        val text = AppHolder.context.assets.open(path).use { TextFileIo.readStream(it) }
        return JsonHelper.parseObjectSafely(text)
    }
}
