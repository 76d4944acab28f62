/*
 * Scans a zip archive opened from a URI for the "landscape.ywlj" entry and parses it as a JSON
 * manifest into a LandscapeInfo with the URI string as its id. Returns null when the entry is
 * absent or when any exception is logged, and always closes the zip stream.
 */
package app.daltedex

import android.net.Uri
import core.Log
import utils.StreamUtils
import streams.StreamHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.util.zip.ZipInputStream

class LandscapeInfoReader {
    fun readManifest(streamHelper: StreamHelper, uri: Uri): LandscapeInfo? {
        var result: LandscapeInfo? = null
        var zipStream: ZipInputStream? = null
        try {
            zipStream = ZipInputStream(streamHelper.openStream(uri))
            var entry = zipStream.nextEntry
            while (entry != null) {
                if (entry.name == "landscape.ywlj") break
                entry = zipStream.nextEntry
            }
            if (entry != null) {
                // nextEntry leaves the stream positioned at this entry's data, so loadJson reads
                // only the manifest.
                val manifest = LandscapeManifestIo.loadJson(zipStream)
                result = LandscapeInfo(uri.toString()).apply {
                    this.manifest = manifest
                }
            }
        } catch (e: Exception) {
            Log.error(e)
            e.printStackTrace()
        } finally {
            StreamUtils.closeQuietly(zipStream)
        }
        return result
    }
}
