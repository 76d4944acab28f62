/*
 * Reads named files of a landscape from whichever source its id and local path point to. That is a
 * content URL (browsed as a directory or streamed as a zip package), app assets, a zip file on
 * disk, or a plain directory. init picks the source once and turns file errors into RsError.
 * readFile opens the entry through openEntryStream, makes the stream markable, reads all bytes and
 * closes it. close releases any open stream and the zip file.
 */
package app.photo

import android.content.Context
import android.net.Uri
import app.services.CrashlyticsFacade
import utils.StreamUtils
import rs.lib.mp.RsError
import bytestreams.StreamReader
import core.AppHolder
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class LandscapeFileReader(private val landscapeInfo: LandscapeInfo) {
    /**
     * Stream of the read in progress, kept so close() can release it if reading fails; cleared
     * after each successful read.
     */
    private var openStream: InputStream? = null
    /**
     * Set by readFile and used by deleteCachedFile.
     */
    private var lastFileName: String = ""

    // either content, assets or device file system.
    private var contentUrl = false
    private var assetsUrl = false
    /**
     * Set when localPath names a regular file. Otherwise directory is set, and neither is set for
     * content or asset sources.
     */
    private var zipFile: ZipFile? = null
    private var directory: File? = null

    /**
     * Missing entries raise FileNotFoundException, which readFile turns into a null result.
     */
    private fun openEntryStream(fileName: String): InputStream {
        val context: Context = AppHolder.context

        if (contentUrl) {
            val contentUrl = landscapeInfo.id
            if (UrlContent.isDirectory(contentUrl)) {
                val selfResponse = UrlContent.openStreamForFileAtContentUrl(contentUrl, fileName)
                val stream = selfResponse.stream
                val inputStream = stream as? InputStream ?: throw FileNotFoundException("Can't open file")
                return inputStream
            }

            // may be zip package
            val uri = Uri.parse(contentUrl)
            val uriInputStream = context.contentResolver.openInputStream(uri)
            // The package is scanned entry by entry. On a name match the zip stream is returned
            // positioned at that entry, so reading it yields only that entry's bytes.
            val zipStream = ZipInputStream(uriInputStream)
            while (true) {
                val entry = zipStream.nextEntry
                if (entry == null) {
                    // no more entries
                    break
                }
                if (entry.name == fileName) {
                    return zipStream
                }
            }
            // No entry matched. The stream is closed and the URL and name are recorded for the
            // crash reporter before the throw.
            zipStream.close()
            val reporter = CrashlyticsFacade.reporter
            reporter.setString("contentUrl", contentUrl)
            reporter.setString("fileName", fileName)
            throw FileNotFoundException("file not found")
        } else if (assetsUrl) {
            val assetPath = landscapeInfo.localPath + "/" + fileName
            return AppHolder.context.assets.open(assetPath)
        } else if (zipFile != null) {
            val entry = zipFile!!.getEntry(fileName)
            if (entry == null) {
                throw FileNotFoundException("zip entry not found")
            }
            return zipFile!!.getInputStream(entry)
        } else {
            val file = File(directory, fileName)
            if (!file.exists()) {
                CrashlyticsFacade.reporter.setString("fileName", fileName)
                throw FileNotFoundException("file not found")
            }
            return FileInputStream(file)
        }
    }

    /**
     * Resets to the mark set in readFile. If the stream cannot be reset, it is closed and the
     * entry is opened again from the start.
     */
    private fun reopenStream(inputStream: InputStream, entryName: String): InputStream {
        try {
            inputStream.reset()
        } catch (e: IOException) {
            // the stream can't be reset, so it is opened again
            StreamUtils.closeQuietly(inputStream)
            return openEntryStream(entryName)
        }
        return inputStream
    }

    init {
        try {
            // Checked in order: content URL, then assets, then the local path. For the local path,
            // localPath must be non-null, and checkNotNull's IllegalStateException is not
            // converted to RsError.
            if (LandscapeInfo.isContentUrl(landscapeInfo.id)) {
                this.contentUrl = true
            } else if (LandscapeInfo.isAssetsUrl(landscapeInfo.id)) {
                this.assetsUrl = true
            } else {
                val path = checkNotNull(landscapeInfo.localPath)
                val file = File(path)
                if (file.isFile) {
                    // throws IOException
                    if (!file.exists()) {
                        throw FileNotFoundException("File NOT found $path")
                    }
                    this.zipFile = ZipFile(file.absolutePath)
                } else {
                    this.directory = file
                }
            }
        } catch (e: FileNotFoundException) {
            // Missing files become RsError with id fileNotFound. Other IOExceptions, such as
            // ZipFile rejecting a corrupt archive, become id error.
            throw RsError("fileNotFound", e.message)
        } catch (e: IOException) {
            throw RsError("error", e.message)
        }
    }

    fun close() {
        StreamUtils.closeQuietly(openStream)
        openStream = null
        try {
            // Close errors from the zip file are ignored.
            zipFile?.close()
        } catch (e: IOException) {
        }
    }

    fun hasFile(fileName: String): Boolean {
        // Only the directory source checks whether the file exists.
        if (contentUrl || assetsUrl || zipFile != null) {
            return true
        }
        return File(directory, fileName).exists()
    }

    fun readFile(fileName: String): ByteArray? {
        lastFileName = fileName
        var stream: InputStream? = null

        try {
            stream = openEntryStream(fileName)
            if (!stream.markSupported()) {
                stream = BufferedInputStream(stream)
            }
            // Nothing is read between mark and reset, so reopenStream normally returns the same
            // stream.
            stream.mark(stream.available())

            stream = reopenStream(stream, fileName)

            // Kept so close() can still release the stream if readBytes throws.
            openStream = stream

        } catch (e: FileNotFoundException) {
            // A missing entry is not an error here; callers receive null.
            return null
        } catch (e: IllegalArgumentException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        } catch (e: IOException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }

        if (stream == null) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }
        val result = stream?.let { StreamReader.readBytes(it) }
        openStream?.close()
        openStream = null
        return result
    }

    fun deleteCachedFile() {
        // Deletes only from the directory source, and only the file named in the last readFile
        // call.
        if (zipFile != null) {
            return
        }
        val file = File(directory, lastFileName)
        if (file.exists()) {
            file.delete()
        }
    }
}
