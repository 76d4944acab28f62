package actions

import app.landscape.ui.LandscapeEditorResult
import app.landscape.ui.LandscapeViewItem
import common.Bundle2
import rs.lib.mp.event.MotionSignal
import ui.ActivityResultEvent
import valdero.ValdeRoResult

/**
 * The card's edits of the user's own landscape: each asks the screen to open an editor page
 * ([onEditRequest]); the editor's answer comes back as [onEditFinish].
 */
class LandscapeActions {
    val onEditRequest = MotionSignal<ActivityResultEvent>()
    val onEditFinish = MotionSignal<LandscapeEditorResult?>()

    /**
     * "Erase the sky".
     */
    fun openEditor(item: LandscapeViewItem) {
        requestEdit(item, "sky")
    }

    /**
     * "Sky edge".
     */
    fun clearRemoteCache(item: LandscapeViewItem) {
        requestEdit(item, "skyEdge")
    }

    /**
     * "Properties".
     */
    fun showOops(item: LandscapeViewItem) {
        requestEdit(item, "properties")
    }

    /**
     * An unchanged landscape gives a null result.
     */
    fun onValdeRoResult(result: ValdeRoResult) {
        val changed = result.landscapeUpdated || result.newLandscape
        onEditFinish.dispatch(if (changed) LandscapeEditorResult(true, result.landscapeId) else null)
    }

    fun dispose() {
        onEditRequest.removeAll()
        onEditFinish.removeAll()
    }

    private fun requestEdit(item: LandscapeViewItem, page: String) {
        val args = Bundle2()
        args.putString("landscapeId", item.landscapeId)
        args.putString("page", page)
        onEditRequest.dispatch(ActivityResultEvent(REQUEST_EDIT, args).apply { url = "valdero://edit/$page" })
    }

    companion object {
        const val REQUEST_EDIT = 4
    }
}
