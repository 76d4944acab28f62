package app.landscape.ui

import common.Bundle2
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer's state kept across its fragment's lifetime: the params it was opened
 * with, what happened to landscapes meanwhile, and the result it closes with.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    var isBrowseEnabled = false

    /**
     * Dispatched with a category's data when the user asks to see all of its landscapes.
     */
    val moreDialogRequests = MotionSignal<Bundle2?>()

    var params = Params(Bundle2())
        private set

    private val result = LandscapeOrganizerResult()
    private var onResult: ((LandscapeOrganizerResult) -> Unit)? = null
    private var onDisposeTick: (() -> Unit)? = null
    private var onCardRequest: ((Params) -> Unit)? = null

    fun setOnResult(callback: (LandscapeOrganizerResult) -> Unit) {
        onResult = callback
    }

    /**
     * The callback asks the owner to drop the organizer, so that its next opening starts fresh.
     */
    fun setOnDisposeTick(callback: () -> Unit) {
        onDisposeTick = callback
    }

    /**
     * The callback opens the card of the landscape a link names, with the comment to reply to.
     */
    fun setOnCardRequest(callback: (Params) -> Unit) {
        onCardRequest = callback
    }

    /**
     * An organizer opened for a photo landscape shows other buttons than a plain one, so a change
     * of mode needs a new organizer.
     */
    fun needsReload(params: Params): Boolean {
        return params.isOpenCameraEnabled != this.params.isOpenCameraEnabled ||
            params.isGalleryAndCameraButtonsDiscovery != this.params.isGalleryAndCameraButtonsDiscovery
    }

    fun updateOrganizerParams(params: Params) {
        this.params = params
        result.resultCode = 0
        result.selectedLandscapeId = params.selectedLandscapeId
        result.isGalleryAndCameraButtonsDiscovery = params.isGalleryAndCameraButtonsDiscovery
        requestCard()
    }

    /**
     * Only the comment to reply to is taken from [params].
     */
    fun restoreReplyComment(params: Params) {
        this.params.replyToCommentParams = params.replyToCommentParams
        requestCard()
    }

    private fun requestCard() {
        if (params.replyToCommentParams != null) onCardRequest?.invoke(params)
    }

    /**
     * The random category's landscape selects "#random", the random landscape of each day.
     * [geoLandscapeBinding] is the binding the card chose at the geo location.
     */
    fun onCalreNoSelected(item: LandscapeViewItem, geoLandscapeBinding: String? = null) {
        result.selectedLandscapeId = if (item.category == "random") "#random" else item.landscapeId
        result.geoLandscapeBinding = geoLandscapeBinding
        result.landscapeId = item.landscapeId
        result.landscapeName = item.title
        finish()
    }

    fun onLandscapeEdited(item: LandscapeViewItem) {
        result.isLandscapeModified = true
        if (item.landscapeId == result.selectedLandscapeId) {
            result.landscapeName = item.title
        }
    }

    fun onSurpriseSelected(surpriseId: String) {
        result.resultCode = 14
        result.surpriseId = surpriseId
        finish()
    }

    /**
     * The gallery (12) or the camera (13) button: the window starts the photo wizard from there,
     * and the organizer is made anew to list the landscape the wizard makes.
     */
    fun onPhotoSourceSelected(isCamera: Boolean) {
        result.resultCode = if (isCamera) 13 else 12
        result.isInvalidated = true
        result.isGalleryAndCameraButtonsDiscovery = false
        finish()
    }

    /**
     * The card's Horizon Level (17), Pan and Crop (18) or sky edge (19): the window opens the page.
     */
    fun onEditPageSelected(resultCode: Int, item: LandscapeViewItem) {
        result.resultCode = resultCode
        result.landscapeId = item.landscapeId
        finish()
    }

    fun onLandscapeUnlocked(item: LandscapeViewItem) {
        result.isLandscapeUnlocked = true
        result.landscapeId = item.landscapeId
    }

    /**
     * The result tells of the deleted landscapes, so the owner drops the organizer once it closes;
     * a deleted selection closes it with the default landscape in its place.
     */
    fun onLandscapesDeleted(items: List<LandscapeViewItem>) {
        if (items.isEmpty()) return
        result.isLandscapeModified = true
        if (items.any { it.landscapeId == result.selectedLandscapeId }) {
            result.isInvalidated = true
            result.selectedLandscapeId = YoModel.landscapeManager.getDefaultLandscapeId()
            finish()
        }
    }

    private fun finish() {
        onResult?.invoke(result)
    }

    override fun onDispose() {
        onResult = null
        onDisposeTick = null
        onCardRequest = null
        moreDialogRequests.clear()
    }

    /**
     * What the organizer was opened with; the keys are those its openers put in the bundle.
     */
    class Params(data: Bundle2) {
        val selectedLandscapeId: String? = data.getString("selectedLandscapeId")
        val scrollToLandscape: String? = data.getString("extra_scroll_to_landscape")
        val isScrollToMiddle: Boolean = data.getBoolean("extra_scroll_to_middle", false)
        val isOpenCameraEnabled: Boolean = data.getBoolean("extra_open_camera_enabled", false)
        val isGalleryAndCameraButtonsDiscovery: Boolean = data.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
        var replyToCommentParams: Any? = data.toMap()["reply_to_comment_params"]
    }

    companion object {
        fun fromBundle(data: Bundle2): Params = Params(data)
    }
}
