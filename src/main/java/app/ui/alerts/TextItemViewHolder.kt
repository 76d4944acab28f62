/*
 * Base holder for rows bound from a LocationProviderItem. bind throws IllegalStateException for
 * any other ListItem, then calls bindItem. bindItem sets the title and shows the subtitle only for
 * a non-empty custom name.
 */
package app.ui.alerts

import android.view.View
import android.widget.TextView
import app.weather.settings.LocationProviderItem
import viewutil.TextViewUtil
import app.weather.settings.ListItem

abstract class TextItemViewHolder(itemView: View) : BindableViewHolder(itemView) {
    protected val subtitleView: TextView
        get() = itemView.findViewById(ViewIds.subtitle)

    protected val titleView: TextView
        get() = itemView.findViewById(ViewIds.title)

    override fun bind(position: Int, item: ListItem) {
        check(item is LocationProviderItem)

        bindItem(position, item)
    }

    open fun bindItem(position: Int, item: LocationProviderItem) {
        titleView.text = item.getName()
        val customName = item.getCustomName()
        val visible = customName != null && customName.length > 0
        val customNameView = subtitleView
        TextViewUtil.setVisible(customNameView, visible)
        // The text is set to "" when there is no custom name, so a recycled row does not keep the
        // previous item's name.
        customNameView.text = customName ?: ""
    }
}
