/*
 * Gets a photo from the given source through the platform picker, shows the wait screen and
 * creates the files of a new landscape. onImagePicked stores the photo on the host and goes back
 * if none came. Otherwise it groups the work in one Task3: the task that acquires a new landscape
 * id, and a pending save of the photo that joins the group from the id task's finish listener.
 * When the group finishes uncancelled while the page still runs, the page ends. If no id is
 * returned, the group is cancelled and an error dialog lets the user pick again.
 */
package yo.lib.mp.window.edit

import image.ImageData
import app.services.CrashlyticsFacade
import window.WizardHandlerBase
import dialog.DialogButton
import rs.lib.mp.task.Task3
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.TaskWrapper
import core.Log
import i18n.Localizer
import yo.lib.mp.model.YoModel

/**
 * Lets the user pick a photo natively.
 *
 * * create new landscapeId
 * * request save of the picked photo
 */
class NativePickPhotoPage(val source: WizardHandlerBase.Source) : NativePage() {
    override fun doStart() {
        // Clearing the mask keeps the mask page from comparing a later mask against a mask from an
        // earlier landscape.
        host.maskPng = null
        glThreadController.post {
            val c = host.win.ui.wsc
            c.show(false)
            c.panel.setProgressText(c.panel.progressText)
        }
        // An existing wait-screen task is reused. NativeCalveDorPage marks it done and clears it
        // after the landscape opens.
        if (host.waitScreenManualTask == null) {
            EmptyTask().apply {
                host.waitScreenManualTask = this
                glThreadController.post {
                    val c = host.win.ui.wsc
                    Log.log("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                    c.addTask(this, true)
                }
            }
        }
        pickImage()
    }

    override fun doFinish() {
    }

    private fun onImagePicked(photoJpg: ImageData?) {
        host.photoJpg = photoJpg
        val bytes = photoJpg?.bytes
        Log.log("photoJpg=$bytes")
        // A null image or null bytes means nothing was picked, so the wizard steps back.
        if (bytes == null) {
            host.onBackAction()
            return
        }
        val createFilesTask = Task3().apply {
            name = "NativePickPhotoPage, create files"
        }
        val landscapeIdTask = YoModel.landscapeDiskRepository.acquireNewId()
        landscapeIdTask.onFinishSignal.once {
            val landscapeId = landscapeIdTask.getId()
            if (landscapeId == null) {
                CrashlyticsFacade.logException(IllegalStateException("acquireNewId() failed"))
                createFilesTask.cancel()
                val d = host.win.uiFactory.createDialog()
                d.setTitle(Localizer.get("Error"))
                d.setMessage("acquireNewId()")
                d.addButton(DialogButton("OK"))
                // The OK button opens the picker again, and the page keeps running.
                d.setOnClick {
                    pickImage()
                }
                d.show()
                return@once
            }

            host.landscapeId = landscapeId
            Log.log("landscapeIdTask.onFinish(), landscapeId=$landscapeId")
            val task = host.requestPendingSaveTask().apply {
                isIncludeNomediaFile = true
                setPhotoJpg(checkNotNull(host.photoJpg).bytes)
            }
            // The save task is added to the already started group from this listener, wrapped with
            // isWatcher set, while the id task was added before start.
            createFilesTask.add(TaskWrapper(task).apply {
                isWatcher = true
            })
            host.checkNextDiskOperation()
        }
        createFilesTask.add(landscapeIdTask)
        createFilesTask.onFinishSignal.once {
            Log.log("NativePickPhotoPage.onFinish saving")
            // After a failed id the group was cancelled, so the dialog, not done(), drives what
            // happens next.
            if (createFilesTask.isCancelled) return@once
            if (!isRunning) return@once
            host.requireLandscapeId()
            done()
        }
        createFilesTask.start()
    }

    private fun pickImage() {
        host.win.uiFactory.pickImageFrom(source, ImageData.Format.JPEG) { photo ->
            Log.logTagged("MelvaDex.Wizard", "received image from ${source}")
            onImagePicked(photo)
        }
    }
}
