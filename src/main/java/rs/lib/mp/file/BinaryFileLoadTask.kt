/*
 * Loads a file's bytes on the task's run and passes them to setBytes; any IOException fails the
 * task with a "File not found" error.
 */
package rs.lib.mp.file

import core.AppHolder
import core.Log
import i18n.Localizer
import rs.lib.mp.RsError
import java.io.FileInputStream
import java.io.IOException

class BinaryFileLoadTask(private val path: String) : ByteFileTask() {
    override fun doRun() {
        try {
            val data = if (path.startsWith("assets://")) {
                val path = path.substring(9)
                val parts = path.split(":")
                if (parts.size == 2) {
                    val zipFileName = "assets://" + parts[0]
                    val localFile = LocalFile(zipFileName)
                    ZipFileUtils.readZipEntryBytes(localFile, parts[1])
                }
                else {
                    val stream = AppHolder.getContext().assets.open(path)
                    stream.readBytes()
                }
            } else {
                FileInputStream(path).readBytes()
            }
            setBytes(data)
        } catch (e: IOException) {
            Log.error("File not found \"" + this.path + "\"")
            errorFinish(RsError("error", Localizer.translate("Error"), "File not found \"" + this.path + "\""))
        }
    }
}
