package comments

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentItem
import items.CommentsAdapterItem
import yo.app.R

/**
 * The landscape's comments, each as author and text, replies indented by depth.
 */
class CommentsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<CommentsAdapterItem> = emptyList()

    init {
        setHasStableIds(true)
    }

    fun setComments(comments: List<CommentItem>) {
        items = comments.map { CommentsAdapterItem(it) }
        notifyDataSetChanged()
    }

    fun itemAt(position: Int): CommentsAdapterItem = items[position]

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].comment.id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = TextView(parent.context)
        val padding = parent.resources.getDimensionPixelSize(R.dimen.content_padding)
        view.setPadding(padding, padding / 2, padding, padding / 2)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        item.holder = holder
        val padding = holder.itemView.paddingRight
        holder.itemView.setPadding(padding * (1 + item.comment.depth), holder.itemView.paddingTop, padding, holder.itemView.paddingBottom)
        (holder.itemView as TextView).text = item.comment.commenter.name + ": " + item.comment.text
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        items.find { it.holder === holder }?.holder = null
    }
}
