package app.comments

import android.view.View
import app.comments2.CommentItem
import items.CommentsAdapterItem

/**
 * What a comment row asks of the comments list; pos is the row's adapter position.
 */
interface CommentItemListener {
    fun onShowMenu(view: View, pos: Int, item: CommentItem)

    fun onVoteClicked(pos: Int, item: CommentsAdapterItem)

    fun onReply(pos: Int, item: CommentItem)

    fun onShowMore(pos: Int, item: CommentsAdapterItem)
}
