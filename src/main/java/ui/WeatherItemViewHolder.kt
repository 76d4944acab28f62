/*
 * Binds a WeatherTypeItem into a list row whose first child is a WeatherTypeView, and forwards
 * taps to itemClickListener.
 */
package ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.weather.ui.mp.view.WeatherTypeView

class WeatherItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val weatherTypeView: WeatherTypeView
        get() {
            val itemView = itemView
            // Throws IllegalStateException unless the row is a ViewGroup.
            check (itemView is ViewGroup)
            return itemView.getChildAt(0) as WeatherTypeView
        }

    var itemClickListener: ((WeatherTypeItem) -> Unit)? = null

    fun bind(item: WeatherTypeItem) {
        weatherTypeView.iconResId = item.iconResId
        weatherTypeView.text = item.description
        // The listener is read at tap time, so it can still be set after binding.
        itemView.setOnClickListener {
            itemClickListener?.invoke(item)
        }
        weatherTypeView.setHighLighted(item.selected)
        // Runs after the base icon is set, so a selected item's highlighted icon replaces it; -1
        // means there is none.
        if (item.selected && item.highlightedIconResId != -1) {
            weatherTypeView.iconResId = item.highlightedIconResId
        }
    }
}
