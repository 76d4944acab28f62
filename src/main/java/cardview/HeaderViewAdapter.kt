package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * The single header row of the landscape card; the listener fills a header view once, and again
 * after [refresh].
 */
class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    private var boundView: View? = null

    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = Long.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_card_header, parent, false)
        return HeaderViewHolder(view)
    }

    /**
     * The list rebinds the header whenever its other adapters change; the listener adds the
     * cover and server info views, so a view it has filled is not filled again.
     */
    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        if (holder.itemView === boundView) return
        boundView = holder.itemView
        listener.onViewBound(holder.itemView)
    }

    fun refresh() {
        boundView = null
        notifyItemChanged(0)
    }
}
