/*
 * Both constructors store a function that opens the entry, so every open reads it afresh: straight
 * from a ZipFile, or by streaming a zip behind a content URI and scanning it entry by entry.
 */
package streams

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Opens one entry of a zip, either a zip file on disk or a zip behind a content URI.
 */
class ZipEntryStreamProvider private constructor(private val opener: () -> InputStream) : StreamProvider {

    /**
     * The ZipFile must stay open for as long as open may be called.
     */
    constructor(entry: ZipEntry, zipFile: ZipFile) : this({ zipFile.getInputStream(entry) })

    constructor(context: Context, zipUri: Uri, entryName: String) : this({ openEntry(context, zipUri, entryName) })

    override fun open(): InputStream = opener()

    private companion object {
        fun openEntry(context: Context, zipUri: Uri, entryName: String): InputStream {
            val stream = context.contentResolver.openInputStream(zipUri) ?: throw FileNotFoundException(zipUri.toString())
            val zipStream = ZipInputStream(stream)
            while (true) {
                val entry = zipStream.nextEntry ?: break
                // The stream is returned positioned at the match, so reads yield only this entry.
                if (entry.name == entryName) return zipStream
            }
            // With no match, the stream is closed before the throw.
            zipStream.close()
            throw FileNotFoundException("$entryName in $zipUri")
        }
    }
}
