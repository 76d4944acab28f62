/*
 * Opens a landscape card screen for one landscape id, with an optional comment to reply to.
 * openFromUrl parses a link into that id and comment and passes them to openCalreNo. openCalreNo
 * stores both in fields, and openLandscapeScreen reads those fields to build the card item and
 * reply parameters. It then logs an analytics action and hands everything to the main controller's
 * landscape organizer.
 */
package app.main

import android.net.Uri
import app.daltedex.DalteDexImageLoader
import app.landscape.ui.LandscapeViewItem
import app.log.Logger
import app.services.AnalyticsFacade
import reply.ReplyParams
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class CalreNoController(controller: LandscapeOrganizerController) {
    /**
     * Used both as the id sent to the organizer and as the URL the card item is built from.
     */
    private var landscapeId: String
    private var comment: String?
    var controller: LandscapeOrganizerController

    init {
        this.controller = controller
        // Default card shown if the screen opens before openCalreNo sets an id.
        landscapeId = "http://landscape." + YoModel.rootDomain + "/l/634"
        comment = "parent 1"
    }

    /**
     * Parses URL to extract landscape card data and then opens landscape card screen.
     * @param url supposed to be a landscape URL.
     */
    fun openFromUrl(url: String) {
        val data = LinkParser.parse(url)
        openCalreNo(data.landscapeId, data.comment)
    }

    /**
     * Opens landscape card screen that shows landscape and its comments.
     */
    fun openCalreNo(landscapeId: String, comment: String? = null) {
        Logger.debug("CalreNoController", "openCalreNo: $landscapeId, comment=$comment")
        // The fields are written before openLandscapeScreen because it reads them rather than
        // taking parameters.
        this.landscapeId = landscapeId
        this.comment = comment
        openLandscapeScreen()
    }

    private fun createCardItem(url: String): LandscapeViewItem {
        val landscapeViewItem = LandscapeViewItem("some other category", url)
        landscapeViewItem.showComments = true
        // set short id
        val shortId = Uri.parse(url).lastPathSegment
        landscapeViewItem.shortId = shortId ?: url
        // set thumbnail
        if (LandscapeInfo.isRemote(url)) {
            landscapeViewItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeViewItem.shortId)
        } else if (LandscapeInfo.isNative(url)) {
            landscapeViewItem.thumbnailUrl = DalteDexImageLoader.getCoverUri(landscapeViewItem)
        } else {
            landscapeViewItem.thumbnailUrl = null
        }
        return landscapeViewItem
    }

    private fun openLandscapeScreen() {
        val item = createCardItem(landscapeId)
        // The comment may be null here; ReplyParams.build() is stored in the extras under
        // reply_to_comment_params.
        val replyParams = ReplyParams(comment, item)
        val params = hashMapOf<String, Any?>()
        // These extras ask the organizer to scroll to this landscape and centre it.
        params["extra_scroll_to_landscape"] = landscapeId
        params["extra_scroll_to_middle"] = true
        params["reply_to_comment_params"] = replyParams.build()
        val props = hashMapOf<String, Any>()
        props["name"] = "view_landscape_card_open_landscape"
        AnalyticsFacade.logEvent("action", props)
        controller.mainFragment.mainController.openLandscapeOrganizer(landscapeId, params)
    }
}
