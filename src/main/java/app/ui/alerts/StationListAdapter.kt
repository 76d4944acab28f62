/*
 * Adapter for a RecyclerView that shows one mutable list of mixed rows, using each item's `type`
 * ordinal as the view type and picking a layout and holder for it in `onCreateViewHolder`. Holders
 * send clicks back through companion functions to listener lambdas stored by the setters. Provider
 * rows change the selection through `selectPosition`, which updates `isSelected` flags, refreshes
 * the affected rows and then reports the new position. Each bind calls the holder first and then
 * `onItemBound` with the same item.
 */
package app.ui.alerts

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import theme.Palette
import viewutil.TextViewUtil
import yo.app.R
import app.weather.settings.ErrorWeatherItem
import app.weather.settings.HeaderItem
import app.weather.settings.ItemType
import app.weather.settings.ListItem

class StationListAdapter : RecyclerView.Adapter<BindableViewHolder>() {
    /**
     * Called with the newly selected position after `selectPosition` has moved the selection. It
     * is not called when the clicked row was already selected.
     */
    var onSelectionChanged: ((Int) -> Unit)? = null
    /**
     * Called after every `onBindViewHolder`, once the holder has bound the item.
     */
    private var onItemBound: ((ListItem) -> Unit)? = null
    private var onRetryClick: (() -> Unit)? = null
    private var onInfoClick: ((Int) -> Unit)? = null
    private var onLinkClick: ((Int) -> Unit)? = null
    private var onItemClick: ((ListItem) -> Unit)? = null

    /**
     * Backing list for every position lookup. `getItems` returns this same instance, so changes
     * made through it reach the RecyclerView only when something notifies it.
     */
    private var items: MutableList<ListItem> = ArrayList()

    fun setOnInfoClickListener(listener: ((Int) -> Unit)?) {
        onInfoClick = listener
    }

    fun setOnBindListener(listener: ((ListItem) -> Unit)?) {
        onItemBound = listener
    }

    fun setOnLinkClickListener(listener: ((Int) -> Unit)?) {
        onLinkClick = listener
    }

    fun setOnRetryClickListener(listener: (() -> Unit)?) {
        onRetryClick = listener
    }

    fun setOnItemClickListener(listener: ((ListItem) -> Unit)?) {
        onItemClick = listener
    }


    companion object {
        /**
         * Binds a header row. Start padding is `container_padding`, end padding is `side_margin`,
         * and bottom padding is 0. Top padding is `side_margin` at position 0 and `item_margin`
         * elsewhere, so the first header sits lower than later ones.
         */
        private fun bindTextItem(
            view: View, parent: ViewGroup, adapter: StationListAdapter, i: Int, item: ListItem, unusedView: View
        ) {
            val context = parent.context
            val left = context.resources.getDimensionPixelSize(R.dimen.container_padding)
            val right = parent.context.resources.getDimensionPixelSize(R.dimen.side_margin)
            val top = if (i == 0) {
                // first item
                parent.context.resources.getDimensionPixelSize(R.dimen.side_margin)
            } else {
                parent.context.resources.getDimensionPixelSize(R.dimen.item_margin)
            }
            ViewCompat.setPaddingRelative(view, left, top, right, 0)
            val title = view.findViewById<TextView>(ViewIds.header_title)
            title.typeface = Typeface.DEFAULT_BOLD
            // Throws IllegalStateException if a non-header item reached the header view type.
            check(item is HeaderItem)
            title.text = item.description
            val subtitleView = view.findViewById<TextView>(ViewIds.button)
            // The underlined subtitle link is shown only when `item.checked` is true. The drawable
            // and its tint below are set only in that case too.
            TextViewUtil.setVisible(subtitleView, item.checked)
            val text = SpannableString(item.subtitle)
            // The underline covers the whole subtitle. An empty subtitle gives a zero-length span.
            text.setSpan(UnderlineSpan(), 0, text.length, 0)
            subtitleView.text = text
            subtitleView.setOnClickListener { onTextItemClick(adapter, item, it) }
            if (item.checked) {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    subtitleView,
                    ContextCompat.getDrawable(view.context, R.drawable.ic_header_link),
                    null,
                    null,
                    null
                )
                subtitleView.setCompoundDrawablePadding(view.context.resources.getDimensionPixelSize(R.dimen.side_margin))
                TextViewCompat.setCompoundDrawableTintList(
                    subtitleView,
                    ColorStateList.valueOf(ContextCompat.getColor(view.context, Palette.header_link_tint))
                )
            }
        }

        /**
         * Forwards a header-link click to `onItemClick` with the header item itself. The clicked
         * view is ignored.
         */
        private fun onTextItemClick(adapter: StationListAdapter, item: ListItem, view: View) {
            adapter.onItemClick?.invoke(item)
        }

        /**
         * Provider rows route clicks here, so a click on them changes the selection.
         */
        private fun onSelectRequested(adapter: StationListAdapter, i: Int) {
            adapter.selectPosition(i)
        }

        /**
         * Station rows route clicks here. The position goes to `onInfoClick` and the selection
         * does not change.
         */
        private fun onInfoRequested(adapter: StationListAdapter, i: Int) {
            adapter.onInfoClick?.invoke(i)
        }

        private fun bindButtonItem(
            view: View, adapter: StationListAdapter, i: Int, item: ListItem, unusedView: View
        ) {
            // Throws IllegalArgumentException if the error view type is bound to anything but an
            // ErrorWeatherItem.
            require(item is ErrorWeatherItem)
            val button = view.findViewById<Button>(ViewIds.button)
            button.setOnClickListener { onButtonClick(adapter, it) }
            button.text = item.buttonText
            val descriptionView = view.findViewById<TextView>(R.id.error_description)
            descriptionView.text = item.description
        }

        /**
         * The retry callback takes no arguments, so every error row triggers the same action.
         */
        private fun onButtonClick(adapter: StationListAdapter, view: View) {
            adapter.onRetryClick?.invoke()
        }

        /**
         * Binds the add-station link: the item's description is underlined, and a click reports
         * the position captured at bind time.
         */
        private fun bindLinkItem(
            view: View,
            adapter: StationListAdapter,
            i: Int,
            item: ListItem,
            unusedView: View
        ) {
            val addStationLinkView = view.findViewById<TextView>(ViewIds.add_station_link)
            val text = SpannableString(item.description)
            text.setSpan(UnderlineSpan(), 0, text.length, 0)
            addStationLinkView.text = text
            addStationLinkView.setOnClickListener { onLinkItemClick(adapter, i, it) }
        }

        private fun onLinkItemClick(adapter: StationListAdapter, i: Int, view: View) {
            adapter.onLinkClick?.invoke(i)
        }
    }

    /**
     * The `!!` assertions throw NullPointerException if the holder ever passes a null position,
     * item or view to the bind lambda.
     */
    private fun createErrorHolder(view: View): BindableViewHolder {
        return BindableViewHolder.create(view) { i: Int?, item2: ListItem?, unused: View? ->
            bindButtonItem(view, this, i!!, item2!!, unused!!)
            Unit
        }
    }

    private fun createAddStationHolder(view: View): BindableViewHolder {
        return BindableViewHolder.create(view) { i: Int?, item: ListItem?, unusedView: View? ->
            bindLinkItem(view, this, i!!, item!!, unusedView!!)
            Unit
        }
    }


    /**
     * Appends the items to the end of the list and redraws everything, since no range is notified.
     */
    fun addItems(items: List<ListItem>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Matches by identity (`===`), not `equals`. Returns -1 when the instance is not in the list.
     */
    fun indexOfItem(station: ListItem): Int {
        return items.indexOfFirst { it === station }
    }

    fun getItems(): MutableList<ListItem> {
        return items
    }

    /**
     * Example: with item 1 selected, clicking position 3 clears item 1 and refreshes it, then sets
     * item 3 and refreshes it, then calls `onSelectionChanged(3)`. Only the first selected item
     * found is cleared.
     */
    private fun selectPosition(position: Int) {
        if (items[position].isSelected) return
        var selected = -1
        for ((i, item) in items.withIndex()) {
            if (item.isSelected) {
                selected = i
                break
            }
        }
        if (selected != -1) {
            items[selected].isSelected = false
            notifyItemChanged(selected)
        }
        items[position].isSelected = true
        notifyItemChanged(position)

        if (position >= 0) {
            onSelectionChanged?.invoke(position)
        }
    }

    /**
     * Finds the item by identity and refreshes only that row. An item not in the list is ignored
     * without error.
     */
    fun refreshItem(item: ListItem) {
        var index = -1
        var i = 0
        val n = items.size
        while (i < n) {
            if (items[i] === item) {
                index = i
                break
            }
            i++
        }
        if (index == -1) {
            return
        }
        notifyItemChanged(index)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The ordinal must match one of the branches in `onCreateViewHolder`, or creating the holder
     * throws.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    /**
     * The holder is bound before `onItemBound` runs, so the listener sees an already-bound row.
     */
    override fun onBindViewHolder(holder: BindableViewHolder, position: Int) {
        holder.bind(position, items[position])
        onItemBound?.invoke(items[position])
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder {
        val holder: BindableViewHolder
        // Provider rows get `place_item` and select on click. Station rows get `place_in_list` and
        // report info clicks instead.
        if (viewType == ItemType.TYPE_PROVIDER.ordinal) {
            val view = TextViewUtil.inflaterFor(parent).inflate(R.layout.place_item, parent, false)
            val providerHolder = ProviderItemViewHolder(view)
            providerHolder.setItemClickListener { onSelectRequested(this, it) }
            holder = providerHolder
        } else if (viewType == ItemType.TYPE_STATION.ordinal) {
            val view = TextViewUtil.inflaterFor(parent).inflate(R.layout.place_in_list, parent, false)
            val stationHolder = StationViewHolder(view)
            stationHolder.setOnPositionClickListener { onInfoRequested(this, it) }
            holder = stationHolder
        } else if (viewType == ItemType.TYPE_LOADING.ordinal) {
                // loading item
            val view =
                    TextViewUtil.inflaterFor(parent).inflate(R.layout.place_in_list_loading, parent, false)
            holder = LoadingViewHolder(view)
            } else if (viewType == ItemType.TYPE_ERROR.ordinal) {
            // error item
            val view = TextViewUtil.inflaterFor(parent).inflate(R.layout.item_error, parent, false)
            holder = createErrorHolder(view)
        } else if (viewType == ItemType.TYPE_HEADER.ordinal) {
            // header item
            val view = TextViewUtil.inflaterFor(parent).inflate(R.layout.station_list_header, parent, false)
            // Header binding also needs `parent`, so it reads the dimension resources from the
            // parent's context.
            holder = BindableViewHolder.create(view) { i: Int?, item2: ListItem?, unusedView: View? ->
                bindTextItem(view, parent, this, i!!, item2!!, unusedView!!)
                Unit
            }
        } else if (viewType == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal) {
            // add custom station item
            val view = TextViewUtil.inflaterFor(parent).inflate(R.layout.add_place_link, parent, false)
            holder = createAddStationHolder(view)
        } else {
            // Unknown view types throw `Error`, not `Exception`, so a `catch (e: Exception)` will
            // not catch it.
            throw Error("Not implemented")
        }
        return holder
    }

    /**
     * Loading rows have a fixed layout and need no binding.
     */
    private class LoadingViewHolder(view: View) : BindableViewHolder(view) {
        override fun bind(position: Int, item: ListItem) {
            // nothing to do
        }
    }
}
