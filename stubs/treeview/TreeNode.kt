// Stand-in for the tree view library's group (no registry serves it): a header row and, while expanded, its children's rows.
package treeview

import tree.TreeContainer
import tree.TreeEntry

/**
 * A group of rows: [header] first, then the rows of each child while the group is expanded.
 * Positions inside the group count the header as 0 and the children from 1.
 */
open class TreeNode(private val header: TreeEntry) : TreeEntry(), TreeContainer {
    private val children = ArrayList<TreeEntry>()
    private var expanded = false

    val childCount: Int get() = children.size

    /**
     * The groups the node holds: its header and its children.
     */
    val groupCount: Int get() = children.size + 1

    override val rowCount: Int get() = if (expanded) 1 + children.sumOf { it.rowCount } else 1

    override fun rowAt(index: Int): TreeEntry {
        if (index == 0) return header.rowAt(0)
        var rest = index - 1
        for (child in children) {
            if (rest < child.rowCount) return child.rowAt(rest)
            rest -= child.rowCount
        }
        throw IndexOutOfBoundsException("Row $index of ${rowCount}")
    }

    fun addChild(entry: TreeEntry) {
        add(entry)
    }

    fun add(entry: TreeEntry) {
        add(children.size, entry)
    }

    fun add(index: Int, entry: TreeEntry) {
        children.add(index, entry)
        entry.container = this
        onRowsInserted(entry, 0, entry.rowCount)
    }

    fun remove(entry: TreeEntry) {
        val index = children.indexOf(entry)
        if (index == -1) return
        val start = rowOffset(entry)
        children.removeAt(index)
        entry.container = null
        if (expanded) container?.onRowsRemoved(this, start, entry.rowCount)
    }

    /**
     * The entry's place among the node's groups: 0 for the header, 1 for the first child, -1 if
     * the node doesn't hold it.
     */
    fun indexOf(entry: TreeEntry): Int {
        if (entry === header) return 0
        val index = children.indexOf(entry)
        return if (index == -1) -1 else index + 1
    }

    fun positionOf(entry: TreeEntry): Int = indexOf(entry)

    fun setExpanded(value: Boolean) {
        if (expanded == value) return
        val count = children.sumOf { it.rowCount }
        expanded = value
        if (value) container?.onRowsInserted(this, 1, count) else container?.onRowsRemoved(this, 1, count)
    }

    /**
     * Called once the node sits in its container: it shows its children.
     */
    fun setInserted(value: Boolean) {
        setExpanded(value)
    }

    private fun rowOffset(child: TreeEntry): Int {
        var offset = 1
        for (c in children) {
            if (c === child) return offset
            offset += c.rowCount
        }
        return offset
    }

    override fun onRowsInserted(child: TreeEntry, start: Int, count: Int) {
        if (expanded) container?.onRowsInserted(this, rowOffset(child) + start, count)
    }

    override fun onRowsRemoved(child: TreeEntry, start: Int, count: Int) {
        if (expanded) container?.onRowsRemoved(this, rowOffset(child) + start, count)
    }
}
