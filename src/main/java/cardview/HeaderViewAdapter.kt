package cardview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * The single header row of the landscape card; the listener fills it on every bind.
 */
class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = Long.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_card_header, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        listener.onViewBound(holder.itemView)
    }

    fun refresh() {
        notifyItemChanged(0)
    }
}
