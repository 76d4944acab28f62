package items

import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentItem

/**
 * A comment row of the comments list, with the holder that shows it while it is on screen.
 */
class CommentsAdapterItem(val comment: CommentItem) {
    var holder: RecyclerView.ViewHolder? = null

    fun itemId(): String = comment.id

    fun viewHolder(): RecyclerView.ViewHolder? = holder
}
