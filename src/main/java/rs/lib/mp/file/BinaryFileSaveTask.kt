/*
 * Saves bytes in four steps: write them to a uniquely named temp file, move any existing file
 * aside to a uniquely named _old file, rename the temp file into place, then delete the old copy.
 */
package rs.lib.mp.file

import core.Log
import core.Platform
import rs.lib.mp.RsError

class BinaryFileSaveTask(private val path: String, data: ByteArray) : FileSaveBytesTask(data) {
    override fun doRun() {
        val file = LocalFile(this.path)
        val tempFile = LocalFile(this.path + "_" + Platform.generateId())
        if (!TextFileIo.writeBytes(tempFile.getPath(), this.data)) {
            errorFinish(RsError("error", "Failed to write temp file " + tempFile.getPath()))
            return
        }

        val oldFile = LocalFile(this.path + "_" + Platform.generateId() + "_old")
        if (file.exists()) {
            if (!file.renameTo(oldFile)) {
                errorFinish(RsError("error", "Failed renaming old file"))
                return
            }
        }
        // If this rename fails, the previous content stays in the _old file and the temp file is
        // left behind.
        if (!tempFile.renameTo(LocalFile(path = this.path))) {
            errorFinish(RsError("error", "Failed renaming new file"))
            return
        }
        if (oldFile.exists()) {
            oldFile.delete()
        }
        Log.info("saved binary file to " + this.path)
    }

}
