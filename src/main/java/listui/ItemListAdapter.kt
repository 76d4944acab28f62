/*
 * Binds list items to two-line rows: the ArrayAdapter inflates or reuses the row and first fills
 * text1 from the item's toString, then getView overwrites text1 with the title and text2 with the
 * summary.
 */
package listui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import rs.lib.mp.ui.ListItem

/**
 * Shows each item's title and summary in the given two-line row layout.
 */
class ItemListAdapter(context: Context, layoutId: Int, items: List<ListItem>) :
    ArrayAdapter<ListItem>(context, layoutId, android.R.id.text1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val item = checkNotNull(getItem(position))
        view.findViewById<TextView>(android.R.id.text1).text = item.title
        view.findViewById<TextView>(android.R.id.text2).text = item.summary
        return view
    }
}
