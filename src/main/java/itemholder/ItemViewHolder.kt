package itemholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeViewItem
import viewutil.setVisible
import yo.app.R

/**
 * A landscape cell: thumbnail, title when shown, marked while selected. A tap on a landscape that
 * still needs loading asks for it to load; a long press asks for the selection menu.
 */
class ItemViewHolder(itemView: View, private val model: ViewHolderModel) : RecyclerView.ViewHolder(itemView) {
    private val image: ImageView = itemView.findViewById(R.id.image)
    private val title: TextView = itemView.findViewById(R.id.title)

    fun setItem(position: Int, category: CategoryViewItem, item: LandscapeViewItem) {
        title.setVisible(item.showTitle && item.title != null)
        title.text = item.title
        itemView.isActivated = item.isSelected
        itemView.setOnClickListener {
            if (item.needsLoading) model.onItemLongClick(item) else model.onItemClick(bindingAdapterPosition, item)
        }
        itemView.setOnLongClickListener { model.onItemMenuRequest(bindingAdapterPosition, item) }
        model.loadThumbnail(position, item, image)
    }
}
