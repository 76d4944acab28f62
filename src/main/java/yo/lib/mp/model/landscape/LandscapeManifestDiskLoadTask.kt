/*
 * Loads a landscape manifest from the device and picks its source first by the url's scheme, then
 * by what the url points at. A folder has landscape.ywlj read from it, and the manifest file is
 * read directly. Any other target is opened as a zip stream and scanned by loadFromArchive. The
 * parsed manifest ends up in result, and every failure ends the task through errorFinish.
 */
package yo.lib.mp.model.landscape

import android.net.Uri
import core.AppHolder
import core.Platform
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError
import rs.lib.mp.task.ScopedTask
import yo.lib.mp.model.storage.UrlContent

/**
 * Reads the manifest of a landscape on the device. [url] is the landscape's folder ("file://",
 * "assets://", or a "content://" document folder) holding landscape.ywlj, the landscape.ywlj file
 * itself, or a landscape archive (a "file://" or "content://" .yla) holding it as an entry.
 */
class LandscapeManifestDiskLoadTask(val url: String) : ScopedTask(Platform.getTaskScope()) {
    /**
     * The url the landscape's files are found under.
     */
    val parentUrl: String = url.removeSuffix("/$MANIFEST_FILE_NAME")

    /**
     * Set only when doRun completes without an exception; after a failed load it stays null.
     */
    var result: LandscapeManifest? = null
        private set

    override fun doRun() {
        try {
            result = when {
                url.startsWith("assets://") -> {
                    val path = url.removePrefix("assets://").trimEnd('/') + "/" + MANIFEST_FILE_NAME
                    AppHolder.context.assets.open(path).use { LandscapeManifestIo.loadJson(it) }
                }
                url.startsWith("content://") && UrlContent.isDirectory(url) -> {
                    val stream = UrlContent.openStreamForFileAtContentUrl(url, MANIFEST_FILE_NAME).stream
                        ?: throw IllegalStateException("$MANIFEST_FILE_NAME missing, url=$url")
                    stream.use { LandscapeManifestIo.loadJson(it) }
                }
                url.startsWith("content://") -> {
                    val stream = AppHolder.context.contentResolver.openInputStream(Uri.parse(url))
                        ?: throw IllegalStateException("stream missing, url=$url")
                    stream.use { loadFromArchive(it) }
                }
                else -> {
                    val file = File(url.removePrefix("file://"))
                    if (file.isDirectory) {
                        File(file, MANIFEST_FILE_NAME).inputStream().use { LandscapeManifestIo.loadJson(it) }
                    } else if (file.name == MANIFEST_FILE_NAME) {
                        file.inputStream().use { LandscapeManifestIo.loadJson(it) }
                    } else {
                        file.inputStream().use { loadFromArchive(it) }
                    }
                }
            }
        } catch (e: Exception) {
            // Every exception becomes one manifestLoadError carrying the exception's message,
            // including the IllegalStateException for a missing stream or entry.
            errorFinish(RsError("manifestLoadError", "Landscape manifest load error, url=$url", e.message))
        }
    }

    private fun loadFromArchive(input: InputStream): LandscapeManifest {
        val zip = ZipInputStream(input)
        var entry = zip.nextEntry
        while (entry != null) {
            // Entry names are compared exactly, so only a manifest at the archive's root matches;
            // loadJson then reads the zip stream, which yields only that entry's bytes.
            if (entry.name == MANIFEST_FILE_NAME) return LandscapeManifestIo.loadJson(zip)
            entry = zip.nextEntry
        }
        throw IllegalStateException("$MANIFEST_FILE_NAME missing, url=$url")
    }

    companion object {
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
    }
}
