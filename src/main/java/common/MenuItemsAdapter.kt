/*
 * Shows menu items in plain text-list rows, with the emoji before the title and the icon beside
 * it.
 */
package common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ui.MenuItemData

/**
 * Menu dialog rows: the item's emoji, then its title.
 */
class MenuItemsAdapter(context: Context, items: List<MenuItemData>) :
    ArrayAdapter<MenuItemData>(context, android.R.layout.simple_list_item_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because simple_list_item_1 is a single TextView.
        val view = super.getView(position, convertView, parent) as TextView
        val item = checkNotNull(getItem(position))
        // Without an emoji, the title is shown alone.
        view.text = if (item.emoji == null) item.title else item.emoji + " " + item.title
        view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null)
        return view
    }
}
