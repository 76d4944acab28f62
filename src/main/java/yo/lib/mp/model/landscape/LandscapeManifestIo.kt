package yo.lib.mp.model.landscape

import java.io.InputStream
import rs.lib.mp.file.TextFileIo
import rs.lib.mp.json.JsonHelper

/**
 * Reads a landscape manifest ("landscape.ywlj") from a stream.
 */
object LandscapeManifestIo {
    /**
     * Reads the stream to its end without closing it; the manifest comes back sealed.
     */
    @JvmStatic
    fun loadJson(input: InputStream): LandscapeManifest {
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseObject(TextFileIo.readStream(input)))
        manifest.seal()
        return manifest
    }
}
