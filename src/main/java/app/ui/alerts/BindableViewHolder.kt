/*
 * Base RecyclerView holder that adapters drive through bind(position, item). Factory.create builds
 * an anonymous holder whose bind forwards the position, the item and the row view to a supplied
 * lambda. A row can therefore be bound without writing a subclass.
 */
package app.ui.alerts

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.weather.settings.ListItem

abstract class BindableViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Binds [item], found at adapter [position], to this holder's views.
     */
    abstract fun bind(position: Int, item: ListItem)

    companion object Factory {
        fun create(itemView: View, onBind: (Int, ListItem, View) -> Unit): BindableViewHolder {
            return object : BindableViewHolder(itemView) {
                override fun bind(position: Int, item: ListItem) {
                    onBind.invoke(position, item, itemView)
                }
            }
        }
    }
}
