/*
 * LocationSearchView builds its layout in code, in a fixed order: a bar with the back button, the
 * search field and the more button, then the current location row, the status line and the
 * location list. User actions leave as signals, and the view model's output comes in through the
 * setters, which update the widgets and the adapter. The silent flag marks text set by code, so it
 * is not reported back as typing. The adapter draws each item as one text row with the filter in
 * bold and dispatches taps and long presses through searchViewItemCallback.
 */
package yo.location.ui.mp.search.view

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import i18n.Localizer
import listview.ItemMenuEvent
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import yo.location.ui.mp.search.CurrentLocationController
import yo.location.ui.mp.search.LocationSearchItem
import yo.location.ui.mp.search.LocationSearchViewModel
import yo.location.ui.mp.search.LocationSearchViewModel.SearchState

/**
 * The search box: back and more buttons around the search field, the current location row, the
 * search state line and the list of locations.
 */
class LocationSearchView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * What the user does with a list item: a tap selects it, a long press on a recent asks for its
     * menu.
     */
    class ItemCallback {
        /**
         * The adapter dispatches onSelect on a tap and onMenu on a long press of an editable item.
         */
        val onSelect = MotionSignal<LocationSearchItem>()
        val onMenu = MotionSignal<ItemMenuEvent>()
        val onUpdate = MotionSignal<LocationSearchItem>()
        val onMove = MotionSignal<LocationSearchItem>()
        val onDelete = MotionSignal<LocationSearchItem>()
    }

    /**
     * showKeyboard sets it to true.
     */
    val keyboardVisibility = ObservableValue(false)
    val onBack = Signal()
    val onTextChange = MotionSignal<String>()
    val onLocateClick = Signal()
    val onMoreClick = Signal()
    val onFilterClick = Signal()
    val searchViewItemCallback = ItemCallback()

    private val input = EditText(context)
    private val locateRow = TextView(context)
    private val stateLine = TextView(context)
    private val list = RecyclerView(context)
    private val adapter = ItemAdapter()
    private var viewModel: LocationSearchViewModel? = null
    private var personalizedAdsEnabled = false
    private var voiceEnabled = false
    /**
     * True only inside setText, so afterTextChanged does not report that text as typed.
     */
    private var silent = false

    val itemCount: Int
        get() = adapter.itemCount

    init {
        orientation = VERTICAL
        val bar = LinearLayout(context)
        val back = ImageButton(context)
        back.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        back.setOnClickListener { onBack.dispatch() }
        val more = ImageButton(context)
        more.setImageResource(android.R.drawable.ic_menu_more)
        more.setOnClickListener { onMoreClick.dispatch() }
        input.isSingleLine = true
        input.setOnClickListener { onFilterClick.dispatch() }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Runs after every change, including ones made by code; the silent check separates
            // those from typing.
            override fun afterTextChanged(s: Editable) {
                if (!silent) onTextChange.dispatch(s.toString())
            }
        })
        bar.addView(back)
        // Width 0 with weight 1 lets the field take the space between the two buttons.
        bar.addView(input, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(more)
        addView(bar)
        locateRow.setOnClickListener { onLocateClick.dispatch() }
        // Hidden until applyLocationResult finds geolocation in use.
        locateRow.visibility = View.GONE
        addView(locateRow)
        // Hidden until setState gives it text.
        stateLine.visibility = View.GONE
        addView(stateLine)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        // Height 0 with weight 1 gives the list the height left below the rows above.
        addView(list, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun isBound(): Boolean = viewModel != null

    /**
     * Only keeps the reference, which isBound reports; no signals are connected here.
     */
    fun bind(viewModel: LocationSearchViewModel) {
        this.viewModel = viewModel
    }

    fun dispose() {
        viewModel = null
        // Detaching the adapter lets the list drop its rows.
        list.adapter = null
    }

    fun setPersonalizedAdsEnabled(value: Boolean) {
        personalizedAdsEnabled = value
    }

    fun setVoiceEnabled(value: Boolean) {
        voiceEnabled = value
    }

    fun setActive(value: Boolean) {
        input.isEnabled = value
    }

    fun attachItemTouchHelper(helper: ItemTouchHelper) {
        helper.attachToRecyclerView(list)
    }

    fun showKeyboard() {
        input.requestFocus()
        // Focus comes first so the keyboard opens for the search field.
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(input, 0)
        keyboardVisibility.value = true
    }

    fun requestFocus(value: Boolean) {
        if (value) input.requestFocus() else input.clearFocus()
    }

    fun setState(state: SearchState) {
        // RECENTS, INITIAL_HOME_SEARCH_WITH_GEOLOCATION and RESULTS give an empty text, which
        // hides the line.
        stateLine.text = when (state) {
            SearchState.STATE_SEARCHING -> Localizer.get("Searching...")
            SearchState.STATE_NOTHING_FOUND -> Localizer.get("Nothing found")
            SearchState.STATE_ERROR -> Localizer.get("Error")
            else -> ""
        }
        // The line takes up no space when there is nothing to say.
        stateLine.visibility = if (stateLine.text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun applyLocationResult(controller: CurrentLocationController) {
        locateRow.text = controller.currentLocationLabel
        locateRow.visibility = if (controller.isUseGeolocation()) View.VISIBLE else View.GONE
    }

    /**
     * Sets the search text without reporting it as typed.
     */
    fun setText(text: String) {
        // The flag wraps both setText and setSelection, and the cursor goes to the end of the
        // text.
        silent = true
        input.setText(text)
        input.setSelection(text.length)
        silent = false
    }

    /**
     * Sets the search text as if typed, so the search runs for it.
     */
    fun setInputText(text: String) {
        // Not silent, so afterTextChanged dispatches onTextChange and the search runs.
        input.setText(text)
        input.setSelection(text.length)
    }

    fun clearSearch() {
        setText("")
    }

    fun setEditorHint(hint: String) {
        input.hint = hint
    }

    fun selectText(text: String) {
        // The first exact-case match is selected; with no match the selection stays as it was.
        val at = input.text.indexOf(text)
        if (at >= 0) input.setSelection(at, at + text.length)
    }

    fun selectRange(start: Int, end: Int) {
        input.setSelection(start, end)
    }

    /**
     * All rows are redrawn so the bold part follows the new filter.
     */
    fun setFilterText(filter: String) {
        adapter.filter = filter
        adapter.notifyDataSetChanged()
    }

    fun setItems(items: List<LocationSearchItem>) {
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    fun selectIndex(index: Int) {
        // All rows are redrawn; -1 selects none.
        adapter.selectedIndex = index
        adapter.notifyDataSetChanged()
    }

    fun scrollTo(index: Int) {
        // Animates the scroll, where gotoIndex jumps at once.
        list.smoothScrollToPosition(index)
    }

    fun gotoIndex(index: Int) {
        list.scrollToPosition(index)
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<LocationSearchItem> = emptyList()
        var filter = ""
        /**
         * -1 means no row is selected.
         */
        var selectedIndex = -1

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = TextView(parent.context)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The holder only wraps the TextView; all content is set in onBindViewHolder.
            return object : RecyclerView.ViewHolder(row) {}
        }

        /**
         * The part of the label that matches the search text is bold; the place's current
         * temperature follows the label once loaded.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val row = holder.itemView as TextView
            // The temperature follows two spaces after the label, so a bold span found in the
            // label never reaches it.
            val label = SpannableString(item.label + (item.location?.let { "  " + it.temperature } ?: ""))
            // Example: filter "par" and label "Paris" match at 0, so "Par" is bold. An empty
            // filter skips the search, so no zero-length span is made.
            val at = if (filter.isEmpty()) -1 else item.label.indexOf(filter, ignoreCase = true)
            if (at >= 0) label.setSpan(StyleSpan(Typeface.BOLD), at, at + filter.length, 0)
            row.text = label
            row.isSelected = position == selectedIndex
            // Listeners are set again on every bind because holders are reused for other items.
            row.setOnClickListener { searchViewItemCallback.onSelect.dispatch(item) }
            row.setOnLongClickListener {
                // A long press is always consumed, even on a row with no menu.
                if (item.isEditable) searchViewItemCallback.onMenu.dispatch(ItemMenuEvent(item, row))
                true
            }
        }
    }
}
