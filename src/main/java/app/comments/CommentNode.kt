/*
 * Builds a tree node for one comment item and fills in its children in the constructor, one per
 * reply in item.comment.children. Replies with no children of their own are added as plain items.
 * The rest become nested CommentNode instances that start expanded.
 */
package app.comments

import treeview.TreeNode
import items.CommentsAdapterItem
import java.util.HashMap

class CommentNode(item: CommentsAdapterItem) : TreeNode(item) {
    init {
        val map = HashMap<String?, CommentsAdapterItem>()
        map[item.comment.id] = item

        for (reply in item.comment.children) {
            if (reply.children.isEmpty()) {
                addChild(
                    CommentsAdapterItem(
                        item.comment,
                        reply,
                        item.depth + 1,
                        item.listener,
                        this
                    )
                )
                continue
            }
            val child = CommentsAdapterItem(
                item.comment,
                reply,
                item.depth + 1,
                item.listener,
                this
            )
            val newNode = CommentNode(child)
            // The item is linked to its own node before that node is added to this one.
            child.setNode(newNode)
            addChild(newNode)
            newNode.setExpanded(true)
        }
    }
}
