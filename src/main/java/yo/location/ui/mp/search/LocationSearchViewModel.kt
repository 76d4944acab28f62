/*
 * LocationSearchViewModel drives the location search screen through observable values and signals
 * that a view listens to. The setters and restoreState come before start, which sends the hint and
 * text and then runs onSearchTextChanged. Text shorter than the minimum shows the recent
 * locations. For each recent, the current weather loads through a WeatherLoadController whose
 * change signal refreshes that row. Longer text starts one LocationSuggestionTask at a time, and
 * only the latest task's result is shown. Swipes, drags and menu actions change the recents in the
 * LocationManager, each followed by apply(). A chosen or dismissed location leaves through
 * pickResults.
 */
package yo.location.ui.mp.search

import android.content.Intent
import app.ui.FlagsBase
import app.ui.MenuItemModel
import app.weather.WeatherLoadController
import host.ActivityHost
import i18n.Localizer
import picker.PickLocationResult
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import ui.ActivityResultEvent
import uievent.UiEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationSearchUtil
import yo.lib.mp.model.location.LocationSuggestionTask
import yo.location.ui.mp.properties.LocationPropertiesActivity

/**
 * The location search screen: the recent locations while the search text is short, else the
 * places the location server finds for it; a pick goes out through [pickResults].
 */
class LocationSearchViewModel {
    /**
     * The view shows a status line only for SEARCHING, NOTHING_FOUND and ERROR; the other states
     * leave it hidden.
     */
    enum class SearchState {
        STATE_RECENTS,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION,
        STATE_SEARCHING,
        STATE_RESULTS,
        STATE_NOTHING_FOUND,
        STATE_ERROR
    }

    val onKeyboardVisibilityChange = Signal()
    val items = ObservableValue<List<LocationSearchItem>>(emptyList())
    val selectedIndex = MotionSignal<Int>()
    val scrollIndex = MotionSignal<Int>()
    val gotoIndex = MotionSignal<Int>()
    val selectedRange = MotionSignal<Array<Int>>()
    val searchState = ObservableValue(SearchState.STATE_RECENTS)
    val geolocationEnabled = ObservableValue(false)
    val currentLocation = CurrentLocationController(this)
    val editorHint = MotionSignal<String>()
    val filterText = MotionSignal<String>()
    val inputText = MotionSignal<String>()
    val selectedText = MotionSignal<String>()
    val text = MotionSignal<String>()
    val onClearSearch = Signal()
    val onShowKeyboard = Signal()
    val onRequestFocus = Signal()
    val onUiEvent = MotionSignal<UiEvent>()
    val onShowClearDialog = Signal()
    val menuItemsReady = MotionSignal<List<MenuItemModel>>()
    val launchRequests = MotionSignal<ActivityResultEvent>()
    val pickResults = MotionSignal<PickLocationResult>()

    /**
     * Used only by openProperties to start an activity; dispose clears it.
     */
    private var activityHost: ActivityHost? = null
    private var supportsEditing = false
    private var supportsApi30 = false
    private var initialHomeSearch = false
    private var pickerMode = false
    private var keyboardVisible = false
    /**
     * The raw text as last typed or restored, untrimmed; saveState keeps it under "text".
     */
    private var searchText = ""
    /**
     * The one search in flight, or null; onSearchFinish compares against it to drop results from
     * replaced or cancelled tasks.
     */
    private var searchTask: LocationSuggestionTask? = null
    private var onItemDeleted: ((Int, LocationSearchItem) -> Unit)? = null
    /**
     * Loads current weather for the listed recents; its changedSignal feeds onWeatherChanged until
     * dispose.
     */
    private val weatherLoad = WeatherLoadController()

    init {
        weatherLoad.changedSignal.add { id -> onWeatherChanged(id) }
    }

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    fun setSupportsEditing(value: Boolean) {
        supportsEditing = value
    }

    fun setSupportsApi30(value: Boolean) {
        supportsApi30 = value
    }

    fun setActivityHost(host: ActivityHost) {
        activityHost = host
    }

    fun setInitialHomeSearch(value: Boolean) {
        initialHomeSearch = value
    }

    fun setPickerMode(value: Boolean) {
        pickerMode = value
    }

    fun setKeyboardVisible(value: Boolean) {
        keyboardVisible = value
    }

    fun setOnItemDeleted(listener: (Int, LocationSearchItem) -> Unit) {
        onItemDeleted = listener
    }

    /**
     * The text is sent to the view before the search runs, so a restored text shows in the box and
     * also decides between recents and a search.
     */
    fun start() {
        geolocationEnabled.value = locationManager.isGeoLocationEnabled()
        editorHint.dispatch(Localizer.get("Search"))
        if (keyboardVisible) {
            onRequestFocus.dispatch()
        }
        text.dispatch(searchText)
        onSearchTextChanged(searchText)
    }

    /**
     * Back from another screen (the location properties), the recents show their names again.
     */
    fun onResume() {
        // The geolocation setting is read again here, so the recents' initial-home state reflects
        // it.
        geolocationEnabled.value = locationManager.isGeoLocationEnabled()
        if (searchState.value == SearchState.STATE_RECENTS) showRecents()
    }

    fun onDestroyView() {
        cancelSearch()
    }

    fun dispose() {
        activityHost = null
        onItemDeleted = null
        weatherLoad.dispose()
    }

    fun saveState(state: MutableMap<String, Any?>) {
        state["text"] = searchText
    }

    fun restoreState(state: Map<String, Any?>) {
        // A missing or non-string value gives an empty search, which shows the recents.
        searchText = state["text"] as? String ?: ""
    }

    /**
     * Back clears the search text first; with no text it closes the search with no pick.
     */
    fun handleBack(): Boolean {
        // Always returns true, so back is always consumed here.
        if (searchText.isEmpty()) {
            onOutsideTouch()
            return true
        }
        searchText = ""
        onClearSearch.dispatch()
        showRecents()
        return true
    }

    /**
     * A touch outside the search box closes it with no pick.
     */
    fun onOutsideTouch() {
        // A null location id with false reports that nothing was picked.
        pickResults.dispatch(PickLocationResult(null, false))
    }

    fun onSearchTextChanged(text: String) {
        searchText = text
        // The trimmed text decides whether to search; example: if the minimum were 3, "  ab "
        // trims to "ab", length 2, and the recents show instead.
        val filter = text.trim()
        if (filter.length < LocationSearchUtil.getMinSearchLength(filter)) {
            showRecents()
            return
        }
        // The old task is cancelled and dropped first, so only the task started here can change
        // the list.
        cancelSearch()
        searchState.value = SearchState.STATE_SEARCHING
        val task = LocationSuggestionTask(filter)
        task.onFinishSignal.add { onSearchFinish(task) }
        searchTask = task
        task.start()
    }

    private fun onSearchFinish(task: LocationSuggestionTask) {
        // A task that was replaced or cancelled may still finish; its result is ignored.
        if (task != searchTask) return
        searchTask = null
        // On failure the list is emptied so no stale rows stay beside the error state.
        if (!task.isSuccess) {
            items.value = emptyList()
            searchState.value = SearchState.STATE_ERROR
            return
        }
        items.value = task.items.map { found ->
            val item = LocationSearchItem(found.locationId)
            item.label = found.value
            item
        }
        // The filter is the trimmed text this task searched, which the view bolds in each label.
        filterText.dispatch(task.filter)
        searchState.value = if (items.value.isEmpty()) SearchState.STATE_NOTHING_FOUND else SearchState.STATE_RESULTS
    }

    private fun cancelSearch() {
        val task = searchTask ?: return
        searchTask = null
        task.cancel()
    }

    /**
     * Any running search is cancelled, so a late result cannot replace the recents.
     */
    private fun showRecents() {
        cancelSearch()
        weatherLoad.pruneFinishedLoads()
        items.value = locationManager.recentLocations.map { id ->
            val item = LocationSearchItem(id)
            item.itemType = LocationSearchItem.ItemType.RECENT
            item.isEditable = supportsEditing
            // Without cached info the row shows the location id itself.
            item.label = LocationInfoCache.getOrNull(id)?.formatTitle() ?: id
            // The snapshot may be null until weather loads; the row then shows no temperature.
            item.location = weatherLoad.getWeatherSnapshot(id)
            item
        }
        filterText.dispatch("")
        for (item in items.value) {
            // Starts a load only when none is running and the snapshot is not updated; a null
            // snapshot counts as not updated.
            if (!weatherLoad.isLoading(item.locationId) && item.location?.isUpdated != true) weatherLoad.loadWeather(item.locationId)
        }
        // The initial home search state shows only when home search was asked for and geolocation
        // is still off.
        val initial = initialHomeSearch && !geolocationEnabled.value
        searchState.value = if (initial) SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION else SearchState.STATE_RECENTS
    }

    /**
     * A listed place's current weather came: its row shows the new temperature.
     */
    private fun onWeatherChanged(locationId: String) {
        // Ids no longer listed are ignored; the item is changed in place, so the same list is
        // dispatched again to redraw it.
        val item = items.value.find { it.locationId == locationId } ?: return
        item.location = weatherLoad.getWeatherSnapshot(locationId)
        items.dispatch(items.value)
    }

    fun selectItem(item: LocationSearchItem) {
        // An item not in the list dispatches -1.
        selectedIndex.dispatch(items.value.indexOf(item))
        onKeyboardVisibilityChange.dispatch()
        pickResults.dispatch(PickLocationResult(item.locationId, false))
    }

    /**
     * The picker takes the home location; the home search needs geolocation on, and sends the
     * user to the app's settings (API 30 and later) or the location settings to turn it on.
     */
    fun onLocateClick() {
        // The permission allowed in the app's settings turns geolocation on, as a grant does in
        // the onboarding.
        if (!geolocationEnabled.value && locationManager.isGeoLocationAvailable()) {
            // Geolocation is switched on and saved, and the observable follows, so the check below
            // takes the pick branch.
            locationManager.setGeoLocationOn(true)
            locationManager.apply()
            geolocationEnabled.value = true
        }
        // In picker mode "#home" is picked even with geolocation off.
        if (pickerMode || geolocationEnabled.value) {
            onKeyboardVisibilityChange.dispatch()
            pickResults.dispatch(PickLocationResult("#home", true))
            return
        }
        // The two branches send different event codes to open the settings; the view handles them.
        if (supportsApi30) {
            onUiEvent.dispatch(UiEvent(11))
        } else {
            launchRequests.dispatch(ActivityResultEvent(13))
        }
    }

    fun onMoreClick() {
        onShowClearDialog.dispatch()
    }

    fun onFilterClick() {
        onShowKeyboard.dispatch()
    }

    /**
     * After the clear, showRecents builds an empty list.
     */
    fun onClearConfirmed() {
        locationManager.clearRecents()
        locationManager.apply()
        showRecents()
    }

    /**
     * The list has no rows before the items, so an adapter position is a list index.
     */
    fun toListIndex(position: Int): Int = position

    /**
     * A move, not a swap: example, [A, B, C] from 0 to 2 removes A to give [B, C], then inserts it
     * at 2, giving [B, C, A]. Out-of-range indices change nothing.
     */
    fun swapItems(from: Int, to: Int) {
        val list = items.value.toMutableList()
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        items.value = list
        // The LocationManager's recents get the same from and to indices as the list.
        if (list[to].itemType == LocationSearchItem.ItemType.RECENT) {
            locationManager.moveRecent(from, to)
            locationManager.apply()
        }
        scrollIndex.dispatch(to)
    }

    /**
     * A swipe past the end of the list shows the list again, so the swiped row comes back.
     */
    fun onItemSwiped(index: Int) {
        // A row that cannot be removed is redrawn by dispatching the unchanged list, which brings
        // it back after the swipe.
        val list = items.value
        if (index !in list.indices || !list[index].isEditable) {
            items.dispatch(list)
            return
        }
        val item = list[index]
        items.value = list.filterIndexed { i, _ -> i != index }
        // The recents entry is found by location id, not by list position.
        val recentIndex = locationManager.recentLocations.indexOf(item.locationId)
        if (recentIndex != -1) {
            locationManager.removeRecent(recentIndex)
            locationManager.apply()
        }
        // The listener gets the list index and item, the same pair restoreItem takes to put the
        // row back.
        onItemDeleted?.invoke(index, item)
    }

    fun restoreItem(index: Int, item: LocationSearchItem) {
        val list = items.value.toMutableList()
        // Example: with 2 items, index 5 becomes 2 and appends; a negative index becomes 0.
        val at = index.coerceIn(0, list.size)
        list.add(at, item)
        if (item.itemType == LocationSearchItem.ItemType.RECENT) {
            // The recent goes back at the same clamped position and is flagged as a recents change
            // before apply.
            locationManager.addRecent(at, item.locationId)
            locationManager.requestDelta().recents = true
            locationManager.apply()
        }
        items.value = list
        gotoIndex.dispatch(at)
    }

    fun deleteItem(item: FlagsBase) {
        // An item not in the list gives -1, which onItemSwiped answers by redrawing the list.
        onItemSwiped(items.value.indexOf(item))
    }

    /**
     * The item itself is not used; the whole list is dispatched again.
     */
    fun updateItem(item: FlagsBase) {
        items.dispatch(items.value)
    }

    /**
     * Moves a recent location to the top of the recents.
     */
    fun moveItem(item: FlagsBase) {
        // A FlagsBase that is not a LocationSearchItem makes this cast throw ClassCastException.
        val recent = item as LocationSearchItem
        if (recent.itemType != LocationSearchItem.ItemType.RECENT) return
        locationManager.moveToTop(recent.locationId)
        locationManager.requestDelta().recents = true
        locationManager.apply()
        showRecents()
    }

    /**
     * Recent locations can be removed, moved to the top or opened in their properties; other items
     * have no menu.
     */
    fun onItemMenuRequested(item: LocationSearchItem) {
        // The three menu indices match the cases in onMenuItemSelected.
        val editable = item.isEditable && item.itemType == LocationSearchItem.ItemType.RECENT
        menuItemsReady.dispatch(if (editable) listOf(MenuItemModel(0, Localizer.get("Remove")), MenuItemModel(1, Localizer.get("Move to top")), MenuItemModel(2, Localizer.get("Properties"))) else emptyList())
    }

    fun onMenuItemSelected(index: Int, item: LocationSearchItem) {
        // Any other index does nothing.
        when (index) {
            0 -> deleteItem(item)
            1 -> moveItem(item)
            2 -> openProperties(item)
        }
    }

    private fun openProperties(item: LocationSearchItem) {
        // Without an attached host activity nothing opens.
        val activity = activityHost?.activity ?: return
        activity.startActivity(Intent(activity, LocationPropertiesActivity::class.java).putExtra("extra_location_id", item.locationId))
    }
}
