package rs.lib.mp.file

import java.io.File

/**
 * Looks for an exact name match among the direct children; returns null when there is none or the
 * directory cannot be listed.
 */
/**
 * The file's "file://" URL.
 */
val File.fileUri: String
    get() = "file://$path"

public fun File.findChild(fileName: String): LocalFile? {
    val files = this.list();
    if (files != null) {
        val file = files.find({ it == fileName });
        return if (file != null) LocalFile(this.absolutePath + LocalFile.separator + file) else null;
    }
    return null;
}
