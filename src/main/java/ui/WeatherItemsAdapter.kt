/*
 * Shows a fixed list of WeatherTypeItem rows, inflating each row from weather_type_item and
 * binding it by position.
 */
package ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.alerts.LayoutIds
import viewutil.TextViewUtil

class WeatherItemsAdapter(private val items: List<WeatherTypeItem>) : RecyclerView.Adapter<WeatherItemViewHolder>() {

    var itemClickListener: ((WeatherTypeItem) -> Unit)? = null

    override fun onBindViewHolder(holder: WeatherItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherItemViewHolder {
        val view = TextViewUtil.layoutInflater(parent).inflate(LayoutIds.weather_type_item, parent, false)!!
        // The click listener is copied into each holder when the holder is created, so setting
        // itemClickListener later does not reach holders already made.
        return WeatherItemViewHolder(view).apply { itemClickListener = this@WeatherItemsAdapter.itemClickListener }
    }
}
