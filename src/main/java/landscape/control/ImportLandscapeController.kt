/*
 * Runs two landscape import flows on the app thread and reports them through lateinit callbacks,
 * which must all be assigned before any method that calls them. A single import (importLandscape)
 * goes through startStorageRestore, unless SAF is available and the storage folder is not. In that
 * case the URI is parked in pendingUri and the permission wizard is shown, and onActivityResult
 * with request code 1 later resumes the import. Request code 2 starts a bulk restore
 * (importLandscapesFromUri), which is guarded by the running flag and importTask and is the only
 * task that cancelImport stops. pendingUri survives recreation through the
 * "imported_landscape_uri" bundle key.
 */
package landscape.control

import startup.AppInit
import common.Bundle2
import core.Log
import landscape.storage.StorageHelper
import landscapes.LandscapeTasks
import landscapes.RestoreResult
import i18n.Localizer
import rs.lib.mp.event.EventListeners
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.TaskEvent
import ui.ActivityResult
import yo.ui.view.LoadingState
import organizer.ToastMessage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Controller responsible for importing landscapes into the app.
 * It handles user actions, coordinates UI updates and delegates work to task helpers.
 */
class ImportLandscapeController {

    lateinit var onShowStoragePermissionWizard: () -> kotlin.Unit

    lateinit var onObviTiaUpdated: (String) -> kotlin.Unit

    lateinit var onShowToast: (ToastMessage) -> kotlin.Unit

    lateinit var onLandscapeImported: (String, String) -> kotlin.Unit

    lateinit var onProgressViewStateChanged: (LoadingState) -> kotlin.Unit

    private var importTask: FunctionTask? = null

    private var running = false

    private var pendingUri: String? = null

    /**
     * Handles the result of an external request and starts the matching import.
     */
    fun onActivityResult(result: ActivityResult) {
        AppInit.assertThread()
        // Any result code other than 10 is dropped silently, so neither branch runs and pendingUri
        // keeps its value.
        if (result.resultCode != 10) return
        // A null URI throws IllegalStateException even for request code 1, although that branch
        // then uses pendingUri instead of this value.
        val uriString = result.uri ?: error("Required value was null.")
        when (result.requestCode) {
            1 -> {
                // pendingUri must have been set by importLandscape or restored by
                // onRestoreInstanceState before the wizard returns; otherwise this throws.
                val uri = pendingUri ?: error("Required value was null.")
                startStorageRestore(uri)
            }

            2 -> {
                importLandscapesFromUri(uriString)
            }

            else -> error("Unexpected request code ${result.requestCode}")
        }
    }

    /**
     * Imports a single landscape, asking for storage permission first
     * when the storage folder is not available.
     */
    fun importLandscape(uriString: String) {
        AppInit.assertThread()
        Log.info("ImportLandscapeController", "import landscape ${ uriString}")
        val storageAccess = YoStorage.landscapeStorage
        // Both conditions must hold to detour through the wizard; otherwise the progress view is
        // shown and the import starts at once.
        if (StorageHelper.isSafAvailable() && !storageAccess.isStorageDirAvailable()) {
            pendingUri = uriString
            storageAccess.forgetCurrentStorageFolder()
            onShowStoragePermissionWizard()
            return
        }
        onProgressViewStateChanged(LoadingState.VISIBLE)
        startStorageRestore(uriString)
    }

    /**
     * Cancels an ongoing operation and releases related resources.
     */
    fun cancelImport() {
        Log.info("ImportLandscapeController", "onImportCancel")
        // importTask only ever holds the bulk restore task, so a single-landscape import started
        // by startStorageRestore keeps running after this call.
        onProgressViewStateChanged(LoadingState(spinning = false))
        importTask?.let {
            // Listeners are removed before cancel so that onLandscapesRestored is not called for
            // the cancelled task.
            it.onFinishSignal.removeAll()
            it.cancel()
            importTask = null
        }
        setRunning(false)
    }

    /**
     * Restores the pending landscape uri from saved instance data.
     */
    fun onRestoreInstanceState(state: Bundle2) {
        Log.info("ImportLandscapeController", "onRestoreInstanceState")
        pendingUri = state.getString("imported_landscape_uri")
    }

    /**
     * Persists the pending landscape uri to the outgoing bundle.
     */
    fun onSaveInstanceState(outState: Bundle2) {
        Log.info("ImportLandscapeController", "onSaveInstanceState")
        // When no URI is pending, nothing is written under the key.
        pendingUri?.let { outState.putString("imported_landscape_uri", it) }
    }

    /**
     * Restores landscapes from the given URI, reporting progress and the result to the callbacks.
     * Does nothing while another import is running.
     */
    fun importLandscapesFromUri(uriString: String) {
        Log.info("ImportLandscapeController", "importLandscapesFromUri: $:")
        AppInit.assertThread()
        // A second request while a restore runs is logged and dropped, not queued.
        if (isRunning()) {
            Log.info("ImportLandscapeController", "importLandscapesFromUri: already running")
            return
        }
        check(importTask == null)
        check(!isRunning())
        setRunning(true)
        onProgressViewStateChanged(
            LoadingState(
                spinning = true,
                message = Localizer.get("Please wait..."),
                cancellable = true
            )
        )
        // The finish listener is attached with addOnce before start, so a task that finishes at
        // once is still handled exactly one time.
        val task = LandscapeTasks.createRestoreTask(uriString)
        task.onFinishSignal.addOnce(EventListeners.create {
            onLandscapesRestored(task, it)
        })
        task.start()
        importTask = task
    }

    private fun startStorageRestore(uriString: String) {
        AppInit.assertThread()
        val task = LandscapeTasks.createImportTask(uriString)
        // This uses add rather than addOnce, so onRecentRestoreFinished clears the listeners
        // itself.
        task.onFinishSignal.add(EventListeners.create {
            onRecentRestoreFinished(
                task,
                this,
                task,
                it
            )
        })
        task.start()
    }

    /**
     * The task result must be a RestoreResult, or the cast throws. Each flag that is set triggers
     * its own update, and the toast depends on whether at least one is set. For example,
     * author-only results send "author" and then "Your landscapes restored", while results with
     * neither flag send only "No landscapes found".
     */
    private fun onLandscapesRestored(task: FunctionTask, event: TaskEvent) {
        setRunning(false)
        val result = task.getResult() as RestoreResult
        importTask = null
        onProgressViewStateChanged(LoadingState(spinning = false))
        if (result.hasAuthorLandscapes()) {
            onObviTiaUpdated("author")
        }
        if (result.hasRecentLandscapes()) {
            onObviTiaUpdated("recent")
        }
        if (!result.hasAuthorLandscapes() && !result.hasRecentLandscapes()) {
            onShowToast(
                ToastMessage(
                    Localizer.get("No landscapes found"),
                    true
                )
            )
        } else {
            onShowToast(
                ToastMessage(
                    Localizer.get("Your landscapes restored"),
                    true
                )
            )
        }
    }

    /**
     * thisApply and task receive the same task object, and controller is always this instance.
     */
    private fun onRecentRestoreFinished(
        thisApply: FunctionTask,
        controller: ImportLandscapeController,
        task: FunctionTask,
        event: TaskEvent
    ) {
        thisApply.onFinishSignal.removeAll()
        controller.onProgressViewStateChanged(LoadingState.HIDDEN)
        // A null result hides the progress view without calling onLandscapeImported.
        val uri = task.getResult() as String?
        if (uri != null) {
            controller.onLandscapeImported("recent", uri)
        }
    }

    private fun setRunning(value: Boolean) {
        AppInit.assertThread()
        running = value
    }

    fun isRunning(): Boolean {
        AppInit.assertThread()
        return running
    }

}
