/*
 * Binds one comment to a recycled row, indents it by depth and sends reply and menu taps to the
 * listener. bind tags the view with this item and keeps the holder. viewHolder returns that holder
 * only while the tag still points here, because RecyclerView may have rebound the view to another
 * entry. The loading indicator follows isLoadingMore only at bind time.
 */
package items

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentItemListener
import app.comments.CommentNode
import app.comments2.CommentItem
import i18n.Localizer
import tree.TreeEntry
import viewutil.TextViewUtil
import yo.app.R

/**
 * A comment row of the comments tree, indented by [depth]; [parentNode] is the node the row (or
 * its group) sits in, [childNode] the group it heads when its replies are shown under it.
 */
class CommentsAdapterItem(
    val parentComment: CommentItem?,
    val comment: CommentItem,
    val depth: Int,
    val listener: CommentItemListener,
    val parentNode: CommentNode? = null
) : TreeEntry() {
    /**
     * Set only by attachChild or setNode, which do the same thing.
     */
    var childNode: CommentNode? = null
        private set
    var isLoadingMore = false
    /**
     * The last holder bound, which may since have been reused for another row.
     */
    private var holder: RecyclerView.ViewHolder? = null

    fun attachChild(node: CommentNode) {
        childNode = node
    }

    fun setNode(node: CommentNode) {
        attachChild(node)
    }

    fun itemId(): String = comment.id

    /**
     * The holder that shows the row while it is on screen.
     */
    fun viewHolder(): RecyclerView.ViewHolder? = holder?.takeIf { it.itemView.tag === this }

    override val layoutId: Int get() = R.layout.comment_item

    override fun bind(holder: RecyclerView.ViewHolder, position: Int) {
        this.holder = holder
        val view = holder.itemView
        view.tag = this
        val indent = view.resources.getDimensionPixelSize(R.dimen.comment_indent)
        // The start padding grows by one indent for each level, so depth 2 with a 16 px indent
        // gives 32 px. The other paddings are kept.
        view.setPaddingRelative(indent * depth, view.paddingTop, view.paddingEnd, view.paddingBottom)
        view.findViewById<TextView>(R.id.comment_author).text = comment.commenter.name
        val time = view.findViewById<TextView>(R.id.comment_time)
        // A timestamp of zero or less hides the time and clears its text.
        TextViewUtil.setVisible(time, comment.timestamp > 0)
        time.text = if (comment.timestamp > 0) DateUtils.getRelativeTimeSpanString(comment.timestamp) else ""
        view.findViewById<TextView>(R.id.comment_text).text = comment.text
        val reply = view.findViewById<TextView>(R.id.comment_reply)
        reply.text = Localizer.get("Reply")
        // bindingAdapterPosition is read when the row is tapped, so the position reflects moves
        // made after binding.
        reply.setOnClickListener { listener.onReply(holder.bindingAdapterPosition, comment) }
        view.findViewById<View>(R.id.comment_menu).setOnClickListener { listener.onShowMenu(it, holder.bindingAdapterPosition, comment) }
        TextViewUtil.setVisible(view.findViewById(R.id.comment_loading), isLoadingMore)
    }
}
