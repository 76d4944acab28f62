package app.main

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import app.host3.Host
import rs.lib.mp.task.Task2
import share.ShareIntents
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Makes the intent that sends a local landscape's file; [resultIntent] holds it once done. A
 * landscape kept as a folder (one made from a photo) is sent as a landscape file (.yla) packed
 * from the folder's files in the cache.
 */
class LandscapeSharingTask(private val landscapeInfo: LandscapeInfo) : Task2() {
    var resultIntent: Intent? = null
        private set

    override fun doStart() {
        val context = Host.context
        val id = checkNotNull(landscapeInfo.id)
        val folder = folderFiles(id)
        val uri = if (folder == null) {
            ShareIntents.createUri(context, landscapeInfo, "yo.app.fileprovider")
        } else {
            val file = File(context.cacheDir, "share/" + folder.first + ".yla")
            checkNotNull(file.parentFile).mkdirs()
            ZipOutputStream(file.outputStream()).use { zip ->
                for ((name, open) in folder.second) {
                    zip.putNextEntry(ZipEntry(name))
                    open().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            FileProvider.getUriForFile(context, "yo.app.fileprovider", file)
        }
        resultIntent = ShareIntents.toIntent(uri)
        done()
    }

    /**
     * The folder's name and its files (hidden ones left out); null for a landscape file.
     */
    private fun folderFiles(id: String): Pair<String, List<Pair<String, () -> InputStream>>>? {
        if (LandscapeInfo.isContentUrl(id)) {
            if (!UrlContent.isDirectory(id)) return null
            val dir = checkNotNull(DocumentFile.fromTreeUri(Host.context, Uri.parse(id)))
            val files = dir.listFiles().filter { it.isFile && it.name?.startsWith(".") == false }
            return checkNotNull(dir.name) to files.map { f -> checkNotNull(f.name) to { checkNotNull(Host.context.contentResolver.openInputStream(f.uri)) } }
        }
        val dir = File(checkNotNull(Uri.parse(id).path))
        if (!dir.isDirectory) return null
        val files = dir.listFiles()?.filter { it.isFile && !it.name.startsWith(".") } ?: emptyList()
        return dir.name to files.map { f -> f.name to { f.inputStream() } }
    }
}
