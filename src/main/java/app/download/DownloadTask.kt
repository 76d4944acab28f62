/*
 * Base task holding a source URL, target path, manual flag and resulting file.
 */
package app.download

import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task2

abstract class DownloadTask(val url: String, val destinationPath: String) : Task2() {
    var manual = false
    var resultFile: LocalFile? = null
}
