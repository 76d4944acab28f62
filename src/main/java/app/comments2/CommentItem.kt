package app.comments2

import app.api.request.Commenter

/**
 * One comment of a landscape's thread, with the replies nested under it.
 */
class CommentItem {
    var id: String = ""
    var parentId: String? = null
    var text: String = ""
    var score: Int = 0
    var avatarUrl: String? = null
    lateinit var commenter: Commenter
    var timestamp: Long = 0
    var depth: Int = 0
    var state: Int = 0
    var isModerator: Boolean = false
    var children: List<CommentItem> = ArrayList()

    fun addChild(child: CommentItem) {
        children = children + child
    }
}
