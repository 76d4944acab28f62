// Stand-in for the tree view library's adapter (no registry serves it): a RecyclerView adapter over root entries and their rows.
package treeview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tree.TreeContainer
import tree.TreeEntry

/**
 * Shows the rows of its root entries one after another; each row makes and binds its own view.
 */
open class TreeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), TreeContainer {
    private val roots = ArrayList<TreeEntry>()

    val rootCount: Int get() = roots.size

    override fun getItemCount(): Int = roots.sumOf { it.rowCount }

    fun getItem(position: Int): TreeEntry {
        var rest = position
        for (root in roots) {
            if (rest < root.rowCount) return root.rowAt(rest)
            rest -= root.rowCount
        }
        throw IndexOutOfBoundsException("Row $position of $itemCount")
    }

    /**
     * The root entry whose rows hold the position.
     */
    fun getGroupAtAdapterPosition(position: Int): TreeEntry {
        var rest = position
        for (root in roots) {
            if (rest < root.rowCount) return root
            rest -= root.rowCount
        }
        throw IndexOutOfBoundsException("Row $position of $itemCount")
    }

    fun addRoot(entry: TreeEntry) {
        insert(roots.size, entry)
    }

    fun insert(index: Int, entry: TreeEntry) {
        roots.add(index, entry)
        entry.container = this
        notifyItemRangeInserted(rowOffset(entry), entry.rowCount)
    }

    fun removeGroup(entry: TreeEntry) {
        if (!roots.contains(entry)) return
        val start = rowOffset(entry)
        roots.remove(entry)
        entry.container = null
        notifyItemRangeRemoved(start, entry.rowCount)
    }

    fun clear() {
        for (root in roots) root.container = null
        roots.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = getItem(position).layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getItem(position).bind(holder, position)
    }

    private fun rowOffset(root: TreeEntry): Int {
        var offset = 0
        for (r in roots) {
            if (r === root) return offset
            offset += r.rowCount
        }
        return offset
    }

    override fun onRowsInserted(child: TreeEntry, start: Int, count: Int) {
        if (count > 0) notifyItemRangeInserted(rowOffset(child) + start, count)
    }

    override fun onRowsRemoved(child: TreeEntry, start: Int, count: Int) {
        if (count > 0) notifyItemRangeRemoved(rowOffset(child) + start, count)
    }
}
