/*
 * Opens a landscape file through LandscapeOpenTask, then hands its uri to
 * ImportLandscapeController, whose callbacks are wired in init. Once the task reports the file
 * opened, its uri is shown in the window and imported, and pendingUri keeps it so that a storage
 * permission granted later can resume the import. A successful import notifies landscape storage
 * and shows the imported id. Each switch of the window's landscape goes through showLandscape,
 * which checks on the GL thread whether the window is still opening a landscape and binds on the
 * main thread.
 */
package app.main

import android.app.AlertDialog
import android.net.Uri
import android.widget.Toast
import app.host.PermissionMode
import app.host.StoragePermissionWizard
import core.Log
import core.Platform
import i18n.Localizer
import landscape.control.ImportLandscapeController
import landscape.task.LandscapeOpenTask
import ui.ActivityResult
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.ui.view.LoadingState

/**
 * Opens a landscape file (.yla) that an intent hands to the main screen: it is shown at once and
 * imported, and the imported copy takes its place once it is made.
 */
class LandscapeFileController(private val fragment: MainFragment) {
    private val importController = ImportLandscapeController()
    private var progressDialog: AlertDialog? = null
    /**
     * Set before the import starts, so a permission wizard opened during the import can hand the
     * uri back.
     */
    private var pendingUri: String? = null

    init {
        importController.onShowStoragePermissionWizard = ::showStoragePermissionWizard
        importController.onShowToast = { Toast.makeText(fragment.requireContext(), it.text, if (it.isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
        // The major change tells landscape storage listeners that something changed; the window
        // then moves from the opened file to the imported id.
        importController.onLandscapeImported = { _, landscapeId -> LandscapeStorageNotifier.dispatchMajorChange(); showLandscape(landscapeId) }
        importController.onProgressViewStateChanged = ::onProgressViewStateChanged
    }

    fun open(uriString: String) {
        Log.i("LandscapeFileController.open(), uri=$uriString")
        val task = LandscapeOpenTask(Uri.parse(uriString))
        task.onFinishSignal.once {
            // The task finishes asynchronously; once the fragment is gone, requireContext would
            // throw.
            if (fragment.isDestroyed()) return@once
            if (!task.uiState.isOpened) {
                Toast.makeText(fragment.requireContext(), Localizer.get("Error"), Toast.LENGTH_SHORT).show()
                return@once
            }
            showLandscape(uriString)
            pendingUri = uriString
            importController.importLandscape(uriString)
        }
        task.start()
    }

    /**
     * The landscape the window is still opening is let finish first, as the landscape editor
     * does: a switch would cancel it halfway.
     */
    private fun showLandscape(landscapeId: String) {
        val win = fragment.win
        // The window's open task is checked on the GL thread; binding always goes back to the main
        // thread, where the destroyed check runs.
        win.glThreadController.post {
            val openTask = win.openLandscapeTask
            if (openTask != null && openTask.isRunning) {
                openTask.onFinishSignal.once { Platform.mainThreadController().post { bindLandscape(landscapeId) } }
            } else {
                Platform.mainThreadController().post { bindLandscape(landscapeId) }
            }
        }
    }

    private fun bindLandscape(landscapeId: String) {
        if (fragment.isDestroyed()) return
        val win = fragment.win
        // The new landscape takes the binding stored for the main location's id.
        val binding = GeoLandscapeBinding.read(win.sceneModel.location.requireMainInfo().id)
        win.updateLandscapeLocation(landscapeId, binding)
    }

    private fun showStoragePermissionWizard() {
        val wizard = StoragePermissionWizard(fragment, fragment.activityResultController)
        wizard.resultEvent.once {
            val uri = pendingUri
            if (it == StoragePermissionWizard.Result.OK) LandscapeStorageNotifier.dispatchMajorChange()
            // An OK resumes the import through the controller's activity result path, with the
            // pending uri set on the result.
            if (it == StoragePermissionWizard.Result.OK && uri != null) {
                importController.onActivityResult(ActivityResult(1, 10).also { result -> result.uri = uri })
            }
        }
        wizard.start(PermissionMode.SAVE_LANDSCAPE)
    }

    private fun onProgressViewStateChanged(state: LoadingState) {
        // Any earlier dialog is dismissed first, so a state that is not spinning only closes it.
        progressDialog?.dismiss()
        progressDialog = null
        if (!state.spinning) return
        val builder = AlertDialog.Builder(fragment.requireContext())
        builder.setMessage(state.message ?: Localizer.get("Please wait...")).setCancelable(state.cancellable)
        progressDialog = builder.show()
    }
}
