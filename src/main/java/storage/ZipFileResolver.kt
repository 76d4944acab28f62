package storage

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import core.AppHolder

/**
 * Finds and creates landscape documents in storage the user granted through the document tree.
 */
object ZipFileResolver {
    /**
     * The document tree the URI names; null when it cannot be opened.
     */
    fun findDocument(uri: String): DocumentFile? {
        return DocumentFile.fromTreeUri(AppHolder.getContext(), Uri.parse(uri))
    }

    fun findFile(dir: DocumentFile, name: String): DocumentFile? = dir.findFile(name)

    /**
     * The entry of an unpacked landscape folder.
     */
    fun findEntry(dir: DocumentFile, name: String): DocumentFile? = dir.findFile(name)

    fun createDir(dir: DocumentFile, name: String): DocumentFile? = dir.createDirectory(name)
}
