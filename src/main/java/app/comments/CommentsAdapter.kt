package app.comments

import treeview.TreeAdapter
import items.CommentsAdapterItem

class CommentsAdapter : TreeAdapter() {
    init {
        // Stable ids let RecyclerView keep each row's views across updates; getItemId must return
        // the same value for the same comment.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val item = getItem(position) as CommentsAdapterItem
        // CommentNode gives each reply row the reply itself as its comment, so each row has its own
        // id.
        return item.comment.hashCode().toLong()
    }
}
