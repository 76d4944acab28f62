/*
 * Reserves space in the list by reporting a count of blank views, each of the comment placeholder
 * height, with nothing bound to them.
 */
package cardview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * Empty rows of comment height, shown until the comments arrive.
 */
class PlaceholderViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var count = 0

    fun setItemCount(count: Int) {
        this.count = count
        // The count can grow or shrink by any amount, so the whole set is announced as changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = count

    /**
     * Ids count down from Long.MAX_VALUE - 1 (position 0) and position 1 gets MAX - 2, so they
     * never reach the header adapter's Long.MAX_VALUE.
     */
    override fun getItemId(position: Int): Long = Long.MAX_VALUE - 1 - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A plain View with only a fixed height; nothing inflates or draws in it.
        val view = View(parent.context)
        val height = parent.resources.getDimensionPixelSize(R.dimen.comment_placeholder_height)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        return object : RecyclerView.ViewHolder(view) {}
    }

    /**
     * Rows are blank, so there is nothing to bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }
}
