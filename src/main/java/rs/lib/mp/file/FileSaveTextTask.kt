/*
 * Base for tasks that save text to a path, run on the background scope.
 */
package rs.lib.mp.file

import core.Platform
import rs.lib.mp.task.ScopedTask

abstract class FileSaveTextTask(protected val path: String, protected val text: String) : ScopedTask(Platform.getBackgroundScope()) {

}
