// Stand-in for the tree view library's entry (no registry serves it): a row, or a group of rows, of a TreeAdapter.
package tree

import androidx.recyclerview.widget.RecyclerView

/**
 * One row of a tree list; a group (a TreeNode) overrides the row count and hands out its rows.
 */
abstract class TreeEntry {
    /**
     * The node or adapter this entry was added to; told when the entry's rows change.
     */
    internal var container: TreeContainer? = null

    internal open val rowCount: Int get() = 1

    internal open fun rowAt(index: Int): TreeEntry = this

    /**
     * The layout of the row's view, also its view type.
     */
    open val layoutId: Int get() = 0

    open fun bind(holder: RecyclerView.ViewHolder, position: Int) {
    }
}

/**
 * What holds entries: a node or the adapter; offsets are rows from its own first row.
 */
interface TreeContainer {
    fun onRowsInserted(child: TreeEntry, start: Int, count: Int)

    fun onRowsRemoved(child: TreeEntry, start: Int, count: Int)
}
