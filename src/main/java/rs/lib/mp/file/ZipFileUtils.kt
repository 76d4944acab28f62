/*
 * Reads single entries out of zip archives and extracts whole archives into a folder. The zip can
 * come from a LocalFile, a plain file or a content URI opened through the app's ContentResolver.
 * readZipEntry then scans entries in order and reads the first whose name matches exactly, as
 * text. Failures come back as values rather than exceptions: a FileResult holding an RsError, null
 * bytes, or an RsError from extractZip, whose callback picks each output name and can stop early.
 */
package rs.lib.mp.file

import android.net.Uri
import core.AppHolder
import core.Log
import i18n.Localizer
import app.services.CrashlyticsFacade
import rs.lib.mp.RsError
import utils.StreamUtils.closeQuietly
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipFileUtils {
    /**
     * Scans entries until a name matches; with no match, both text and error are null. The
     * caller's stream is closed in the finally block.
     */
    private fun readZipEntry(stream: InputStream, fileName: String): FileResult {
        var s: String? = null
        var error: RsError? = null
        try {
            val ins = ZipInputStream(stream)
            var e: ZipEntry? = null
            do {
                e = ins.nextEntry
                if (e == null) break
                val name = e.name
                if (name == fileName) {
                    s = TextFileIo.readStream(ins)
                    break
                }
                ins.closeEntry()
            } while (true)
        } catch (e: IOException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        } finally {
            closeQuietly(stream)
        }
        return FileResult(s, error)
    }

    private fun createError(cause: String): RsError {
        return RsError("error", Localizer.translate("Error"), cause);
    }

    /**
     * Compares canonical paths, so "../" segments are resolved first. The added separator stops a
     * sibling like /data/out2 from matching /data/out.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    /**
     * Returns null when the zip can't be opened, the entry is absent or reading fails. The use
     * block closes the zip stream, and with it the underlying stream, once the loop is entered.
     */
    fun readZipEntryBytes(zipFile: LocalFile, fileName: String): ByteArray? {
        val stream = zipFile.openInputStream() ?: return null
        try {
            ZipInputStream(stream).use { zipStream ->
                while (true) {
                    val entry = zipStream.nextEntry ?: break
                    val name = entry.name
                    if (name == fileName) {
                        return zipStream.readBytes()
                    }
                }
            }
        } catch (ioException: IOException) {
            return null
        }
        return null
    }

    fun loadZipEntry(zipFile: LocalFile, fileName: String): FileResult {
        val stream: InputStream
        try {
            stream = FileInputStream(zipFile.getFile())
        } catch (e: java.io.IOException) {
            return FileResult(null, RsError("error", Localizer.translate("Error"), e.message))
        } catch (e: java.lang.SecurityException) {
            return FileResult(null, RsError("error", Localizer.translate("Error"), e.message))
        }
        return readZipEntry(stream, fileName)
    }

    /**
     * Opens a content URI through the app's ContentResolver, and each caught exception becomes a
     * FileResult error. A null stream gives a result with neither text nor error.
     */
    fun loadZipEntryFromUri(url: String, fileName: String): FileResult {
        val stream: InputStream?
        var error: RsError? = null
        val uri = Uri.parse(url)
        try {
            val activity = AppHolder.getContext()
            stream = activity.contentResolver.openInputStream(uri)
        } catch (e: java.lang.IllegalArgumentException) {
            CrashlyticsFacade.setString("url", url)
            CrashlyticsFacade.recordException(e)
            return FileResult(
                null,
                RsError("error", Localizer.translate("Error"), e.message)
            )
        } catch (e: java.io.IOException) {
            return FileResult(
                null,
                RsError("error", Localizer.translate("Error"), e.message)
            )
        } catch (e: java.lang.SecurityException) {
            val text = e.message
            // Permission-denial messages get their own error code and a translated storage-access
            // text, keeping the raw message in details.
            if (text != null && text.startsWith("Permission Denial")) {
                error = RsError("storageAccessDenied", Localizer.translate("Storage access denied"))
                error!!.details = text
            } else {
                error = RsError("error", Localizer.translate("Error"), text)
            }
            return FileResult(null, error)
        } catch (e: java.lang.IllegalStateException) {
            return FileResult(null, RsError("error", Localizer.translate("Error"), e.message))
        }
        if (stream == null) {
            return FileResult(null, error)
        }
        return readZipEntry(stream, fileName)
    }

    /**
     * Extracts entries in archive order into dstDir, naming each output through the callback; a
     * null name ends extraction successfully and leaves later entries unextracted. Returns null on
     * success, otherwise an error at the first failing entry, keeping files already written.
     */
    fun extractZip(zipFile: LocalFile, dstDir: LocalFile, fileExtractedCallback: (String) -> String?): RsError? {
        val zipInputStream: ZipInputStream
        try {
            zipInputStream = ZipInputStream(BufferedInputStream(FileInputStream(File(zipFile.getPath()))))
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException, zipFile=$zipFile")
        }
        try {
            val data = ByteArray(8192)
            val dstRoot = File(dstDir.getPath())
            while (true) {
                val entry = zipInputStream.nextEntry
                if (entry == null) break
                val inFileName = entry.name
                val outFileName = fileExtractedCallback.invoke(inFileName) ?: break
                val outFile = LocalFile(dstDir.getPath(), outFileName)
                // Rejects output names such as "../x" that resolve outside dstDir, and any name
                // whose file already exists, so nothing is overwritten.
                if (!isInsideDir(dstRoot, outFile.getFile())) return createError("entry outside destination folder, outFileName=$outFileName")
                if (outFile.exists()) return createError("file already exists, outFileName=$outFileName")
                Log.info("unzipping, inFileName=$inFileName, outFileName=$outFileName")
                val fileOutputStream = FileOutputStream(outFile.getFile())
                try {
                    var count: Int
                    // Reads the current entry in 8 KB chunks until it ends (-1), reusing one
                    // buffer for all entries.
                    while (zipInputStream.read(data).also { count = it } != -1) {
                        fileOutputStream.write(data, 0, count)
                    }
                } finally {
                    fileOutputStream.close()
                }
            }
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException2, zipFile=$zipFile")
        } catch (e: IOException) {
            return createError("ioException\ne...\n     ${Log.getStackTraceString(e)}\n     ".trimIndent())
        } finally {
            try {
                zipInputStream.close()
            } catch (e: IOException) {
            }

        }
        return null
    }
}
