/*
 * View holder for one station row. It builds a spannable description from the provider id, the
 * summary (bold once loaded) and the distance. It shows the temperature and condition icon when
 * weather with a non-blank temperature is present, and a warning when no weather is present. Row
 * clicks and touch-ups on the radio button both report `bindingAdapterPosition` through one
 * listener. Child views are looked up with `findViewById` on each access.
 */
package app.ui.alerts

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import viewutil.TextViewUtil
import units.TemperatureFormatter
import app.weather.settings.ListItem
import app.weather.settings.StationItem
import yo.lib.mp.model.YoModel
import icons.IconResources
import yo.app.R

class StationViewHolder(itemView: View) : TextItemViewHolder(itemView) {
    /**
     * Reused for every bind of this holder, so each bind clears it before refilling it.
     */
    private val description = SpannableStringBuilder()
    private var onPositionClick: ((Int) -> Unit)? = null

    fun setOnPositionClickListener(listener: ((Int) -> Unit)?) {
        onPositionClick = listener
    }

    override fun bind(position: Int, item: ListItem) {
        super.bind(position, item)

        // The cast throws ClassCastException if a non-station item is bound.
        item as StationItem

        bindDescription(item)
        // An empty description hides the subtitle, and its old text is left in place.
        val descriptionVisible = description.isNotEmpty()
        TextViewUtil.setVisible(subtitleView, descriptionVisible)
        if (descriptionVisible) {
            subtitleView!!.text = description
        }

        val station = item.getWeather()
        // If weather is present but its temperature is blank, neither the title nor the warning is
        // shown. The warning depends only on weather being null.
        val hasTitle = station != null && !station.temperature.isNullOrBlank()
        TextViewUtil.setVisible(warningView, item.getWeather() == null)
        TextViewUtil.setVisible(stationTitleView, hasTitle)
        TextViewUtil.setVisible(conditionIconView, hasTitle)

        if (station != null) {
            stationTitleView.text = station.temperature
            conditionIconView.setImageResource(IconResources.iconPrefix + station.icon)
        }

        val radioButton = this.radioButton
        radioButton.isChecked = item.isSelected
        // The touch listener consumes every event, so the radio button never toggles itself. Its
        // checked state changes only when `isSelected` is rebound.
        radioButton.setOnTouchListener { view, motionEvent ->
            onRadioTouch(
                this,
                view,
                motionEvent
            )
        }
        itemView.setOnClickListener { onRowClick(this, it) }

        // The separator is shown only for paid PWS stations while the license is not unlimited.
        val paidVisible = item.isPaidPws() && !YoModel.licenseManager.isUnlimited
        TextViewUtil.setVisible(separatorView, paidVisible)

        // The inactive icon is used when the item's station is not selected.
        val icon = TextViewUtil.getTintedDrawable(
            itemView,
            getTintResource(!item.isStationSelected())
        )
        iconView.setImageDrawable(icon)
    }

    private fun bindDescription(item: StationItem) {
        description.clear()
        appendDescription(description, item)
    }

    companion object {
        /**
         * Reports only on ACTION_UP, so a touch sequence gives one callback. Down and move events
         * are swallowed.
         */
        private fun onRadioTouch(holder: StationViewHolder, view: View, motionEvent: MotionEvent): Boolean {
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                holder.onPositionClick?.invoke(holder.bindingAdapterPosition)
            }
            return true // consume touch event
        }

        private fun onRowClick(holder: StationViewHolder, view: View) {
            holder.onPositionClick?.invoke(holder.bindingAdapterPosition)
        }

        /**
         * Clears the builder, then writes into it and returns it. Example: owner "ABC", loaded
         * summary "Rain", distance 1.2 km gives "ABC Rain - " followed by the formatted 1200 (the
         * km value times 1000), with "Rain" bold. Each separator is added only when text is
         * already present.
         */
        fun appendDescription(stringBuilder: SpannableStringBuilder, item: StationItem): CharSequence {
            stringBuilder.clear()
            val owner = item.getStationProviderId()
            if (owner != null) {
                stringBuilder.append(owner)
            }
            val summary = item.getSummary()
            if (summary != null) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(summary)
                if (item.isLoaded()) {
                    // The bold span starts at `length - summary.length`, which covers exactly the
                    // summary just appended.
                    stringBuilder.setSpan(
                        StyleSpan(Typeface.BOLD),
                        stringBuilder.length - summary.length,
                        stringBuilder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            // A NaN distance leaves the distance out.
            if (!java.lang.Float.isNaN(item.getDistanceKm())) {
                val distanceString = TemperatureFormatter.formatWithUnits("distance", item.getDistanceKm() * 1000, true)
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" - ")
                }
                stringBuilder.append(distanceString)
            }

            return stringBuilder
        }
    }

    /**
     * Each access runs a new `findViewById`, and no child view is cached.
     */
    private val iconView: ImageView
        get() {
            return itemView.findViewById(ViewIds.icon)
        }

    private val separatorView: View
        get() = itemView.findViewById(ViewIds.separator)

    private val warningView: View
        get() = itemView.findViewById(ViewIds.warning)

    private val radioButton: RadioButton
        get() = itemView.findViewById(ViewIds.radio_button)

    private val stationTitleView: TextView
        get() = itemView.findViewById(ViewIds.station_title)

    private val conditionIconView: ImageView
        get() = itemView.findViewById(ViewIds.condition_icon)

    private fun getTintResource(inactive: Boolean): Int {
        return if (inactive) R.drawable.ic_station_inactive else R.drawable.ic_station_active
    }

}
