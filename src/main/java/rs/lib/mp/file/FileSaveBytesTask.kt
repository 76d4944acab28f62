/*
 * Base for tasks that save a byte array, run on the background scope.
 */
package rs.lib.mp.file

import core.Platform
import rs.lib.mp.task.ScopedTask

abstract class FileSaveBytesTask(val data: ByteArray) : ScopedTask(Platform.getBackgroundScope())
