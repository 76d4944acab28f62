/*
 * Deletes a set of files under srcDir using two child tasks that run one after the other. The task
 * added in doInit runs TextFileIo.checkFiles over srcDir, dstDir and the relative paths. Its
 * callback either fails the whole task or adds DeleteRunTask, whose own callback fails the task if
 * any delete returned false.
 */
package app.files

import core.Log
import i18n.Localizer
import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.TextFileIo
import rs.lib.mp.task.CoroutineResultTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent

class DeleteFilesTask(
    val srcDir: File,
    val dstDir: File,
    val relativePaths: Array<String>
) : Task3() {
    /**
     * Holds the result of the check step, not the result of the deletions.
     */
    var succeeded = false

    private val deleteCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as CoroutineResultTask<Boolean?>
            // checkNotNull throws IllegalStateException if the child task left its result null.
            succeeded = checkNotNull(task.result)

            if (!succeeded) {
                errorFinish(RsError("error", Localizer.localize("Error")))
                return
            }

            val task1 = DeleteRunTask()
            // The callback is set before add so the delete result reaches checkCallback.
            task1.onFinishCallback = checkCallback
            add(task1)
        }
    }

    private val checkCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as CoroutineResultTask<Boolean>
            val result =  checkNotNull(task.result)

            if (!result) {
                errorFinish(RsError("error", Localizer.localize("Error")))
            }
        }
    }

    override fun doInit() {
        super.doInit()

        val checkTask = object: CoroutineResultTask<Boolean>() {
            override var result: Boolean? = false

            override fun doRun() {
                // dstDir is used only here; the deletions below touch files under srcDir only.
                result = TextFileIo.checkFiles(srcDir, dstDir, relativePaths)
            }
        }
        checkTask .onFinishCallback = deleteCallback
        add(checkTask)
    }

    inner class DeleteRunTask : CoroutineResultTask<Boolean>() {
        override var result: Boolean? = false

        override fun doRun() {
            var ok = true
            relativePaths.forEach { relFsPath: String ->
                val file = LocalFile(srcDir.absolutePath, relFsPath)
                // The delete runs before the && below, so one failure does not stop later files
                // from being tried; an empty path array yields true.
                var deleteOk = file.delete()
                Log.info("File deleted: ${file.path}, deleteOk=$deleteOk")
                ok = ok && deleteOk
            }
            result = ok
        }
    }

}
