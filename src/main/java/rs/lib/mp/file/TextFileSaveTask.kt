/*
 * Saves text as UTF-8 in four steps: write a sibling .newFile, move any existing file to .oldFile
 * as a backup, rename .newFile onto the path, then delete the backup. Each failing step finishes
 * the task with an error naming the file involved. An IOException becomes a translated error once
 * the stream has been closed.
 */
package rs.lib.mp.file

import core.Log
import i18n.Localizer
import rs.lib.mp.RsError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TextFileSaveTask(path: String, text: String) : FileSaveTextTask(path, text) {
    override fun doRun() {
        var osw: FileOutputStream? = null
        var e: RsError? = null
        try {
            val newFile = File(path + ".newFile")
            if (newFile.exists()) {
                newFile.delete()
            }
            osw = FileOutputStream(newFile)
            osw.write(text.toByteArray(Charsets.UTF_8))
            osw.flush()
            osw.close()
            // The stream is cleared after closing so the finally block does not close it again; it
            // stays set only when writing throws.
            osw = null
            var file = File(path)
            var oldFile: File? = null
            if (file.exists()) {
                oldFile = File(path + ".oldFile")
                if (oldFile.exists() && !oldFile.delete()) {
                    errorFinish(RsError("error", "Problem removing old backup file " + oldFile.absolutePath))
                    return
                }
                if (!file.renameTo(oldFile)) {
                    errorFinish(RsError("error", "Problem creating backup file " + oldFile.absolutePath))
                    return
                }
            }
            file = File(path)
            if (!newFile.renameTo(file)) {
                // If the new file can't be moved in, the backup is moved back. When that also
                // fails, a RuntimeException escapes instead of an error result.
                if (oldFile != null && !oldFile.renameTo(file)) {
                    throw RuntimeException("Problem restoring from old file " + oldFile.absolutePath)
                } else {
                    errorFinish(RsError("error", "Problem renaming new file " + newFile.absolutePath))
                    return
                }
            } else {
                if (oldFile != null) {
                    oldFile.delete()
                }
            }
        } catch (ee: IOException) {
            e = RsError("error", Localizer.translate("Error"), ee.message)
            Log.error("Failed saving dom, path: $path, e...\n$ee")
        } finally {
            try {
                osw?.close()
            } catch (e: IOException) {
            }

        }
        if (e != null){
            errorFinish(e)
        }
    }
}
