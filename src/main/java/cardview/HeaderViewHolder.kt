package cardview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds the landscape card's header row.
 */
class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onViewBound(view: View)
    }
}
