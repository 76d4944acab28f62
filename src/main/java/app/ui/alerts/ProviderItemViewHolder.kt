/*
 * Holder for a selectable provider row that adds a radio button and an optional weather preview to
 * the title/subtitle binding. The temperature text and its icon are shown only when the item has
 * weather with a non-blank temperature. The divider is shown only when there is no weather at all.
 * Clicks on the radio button or the whole row pass the holder's current layoutPosition to the
 * listener given to setItemClickListener.
 */
package app.ui.alerts

import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.services.CrashlyticsFacade
import app.weather.settings.LocationProviderItem
import icons.IconResources
import viewutil.TextViewUtil

class ProviderItemViewHolder internal constructor(itemView: View) : TextItemViewHolder(itemView) {
    private var itemClickListener: ((Int) -> Unit)? = null

    /**
     * Each of these views is looked up with findViewById on every access rather than cached.
     */
    private val dividerView: View
        get() = itemView.findViewById(ViewIds.divider)

    private val radioButton: RadioButton
        get() = itemView.findViewById(ViewIds.radioButton)

    private val detailView: TextView
        get() = itemView.findViewById(ViewIds.stationName)

    private val iconView: ImageView
        get() = itemView.findViewById(ViewIds.stationIcon)

    override fun bindItem(position: Int, item: LocationProviderItem) {
        super.bindItem(position, item)

        val stationInfo = item.getWeather()
        // Weather whose temperature is "  " counts as not visible, so the text and icon hide. The
        // divider also stays hidden, because the weather itself is non-null.
        val visible = stationInfo != null && !stationInfo.temperature.isNullOrBlank()
        TextViewUtil.setVisible(dividerView, stationInfo == null)
        TextViewUtil.setVisible(detailView, visible)
        TextViewUtil.setVisible(iconView, visible)
        if (visible && stationInfo != null) {
            TextViewUtil.setVisible(detailView, visible)
            detailView.text = stationInfo.temperature ?: ""
            // The drawable id is computed by adding the item's icon value to
            // IconResources.iconPrefix.
            iconView.setImageResource(IconResources.iconPrefix + stationInfo.icon)
        }
        radioButton.setOnClickListener(OnClickListener { v: View? ->
            if (layoutPosition == RecyclerView.NO_POSITION) {
                val reporter = CrashlyticsFacade.reporter
                reporter.setString("providerListItem", item.toString())
                reporter.recordException(RuntimeException("Invalid position index"))
                return@OnClickListener
            }

            itemClickListener?.invoke(layoutPosition)
        })
        radioButton.isChecked = item.isSelected
        // Like the radio button, a row click forwards layoutPosition only when it is not
        // NO_POSITION.
        itemView.setOnClickListener(OnClickListener { v: View? -> if (layoutPosition != RecyclerView.NO_POSITION) itemClickListener?.invoke(layoutPosition) })
    }

    /**
     * Passing null makes both row and radio clicks do nothing.
     */
    fun setItemClickListener(listener: ((Int) -> Unit)?) {
        itemClickListener = listener
    }
}
