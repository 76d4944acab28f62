package itemholder

import android.widget.ImageView
import app.landscape.ui.LandscapeViewItem

/**
 * What a landscape cell asks of its list: clicks, the menu request and its thumbnail.
 */
interface ViewHolderModel {
    fun onItemClick(index: Int, item: LandscapeViewItem)

    fun onItemLongClick(item: LandscapeViewItem)

    fun onItemMenuRequest(index: Int, item: LandscapeViewItem): Boolean

    fun loadThumbnail(index: Int, item: LandscapeViewItem, view: ImageView)
}
