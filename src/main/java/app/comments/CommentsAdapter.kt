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
        // Every reply item in CommentNode carries its parent's comment, so replies under one
        // comment share this id.
        return item.comment.hashCode().toLong()
    }
}
