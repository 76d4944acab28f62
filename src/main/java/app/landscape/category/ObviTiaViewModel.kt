/*
 * Drives a screen that lists one category's landscape items for a location. startWithArgs (or
 * setArgs) stores the arguments, decodes the category, and wires listeners on the loader, the
 * action-mode controller, landscape events and the location manager. It then either shows the
 * items carried in the arguments or starts a load. Loader results go through onItemsUpdated into
 * the shared items list and itemsFlow, and per-item changes go out through itemUpdateEvent. Clicks
 * become ActivityResultEvents whose results come back through onActivityResult. args and
 * categoryViewItem are lateinit, so startWithArgs must run before title, locationId, isGeoLocation
 * or the click handlers are used.
 */
package app.landscape.category

import app.args.Arguments
import common.Bundle2
import app.landscape.repo.ObviTiaLoader
import app.landscape.ui.ActionModeState
import app.landscape.ui.CategoryViewItem
import app.landscape.ui.LandscapeActionItem
import app.landscape.ui.ObviTiaState
import app.landscape.ui.LandscapeEditorResult
import app.landscape.ui.LandscapeViewItem
import core.Log
import ui.ActivityResult
import ui.ActivityResultEvent
import ui.DialogState
import app.organizer.ActionModeController
import app.organizer.LandscapeEvents
import landscape.control.LandscapeBundleFactory as LandscapeViewArgs
import app.source.CategorySource
import rs.lib.mp.event.Event
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.createEventListener
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationManager

class ObviTiaViewModel : ViewModel() {
    val sessionEvent = MotionSignal<Any?>()
    val commandEvent = MotionSignal<Any?>()
    val selectedItemEvent = MotionSignal<LandscapeViewItem>()
    val itemsEvent = MotionSignal<Any?>()
    val editedItemEvent = MotionSignal<Any?>()
    val stateEvent = MotionSignal<Any?>()
    val itemUpdateEvent = MotionSignal<Any?>()
    val surpriseIdEvent = MotionSignal<Any?>()
    val unlockEvent = MotionSignal<Any?>()

    /**
     * Dispatched with the card's result code (17 Horizon Level, 18 Pan and Crop, 19 sky edge) and
     * its item, for the window to open that edit page.
     */
    val editPageEvent = MotionSignal<Any?>()
    /**
     * Set true by loadItems and onLandscapeEditResult, set false when items arrive or the loader
     * reports an empty list, and also mirrored from the action controller's loading changes.
     */
    private val loading = ObservableValue(false)
    private var itemsFlow = ObservableValue<List<LandscapeViewItem>?>(null)
    /**
     * Snapshot of the free-license state, compared against the live value by updateLicenseState.
     */
    private var licenseFree = YoModel.licenseManager.isFree()

    private val tag: String = "LandscapeOrganizer::CategoryItemsViewModel"
    private val categoryLoader: ObviTiaLoader = ObviTiaLoader("ObviTia")
    /**
     * Backing list whose indices are sent in LandscapeActionItem events; itemsFlow holds this same
     * list instance after each load.
     */
    private val items: ArrayList<LandscapeViewItem> = ArrayList()
    lateinit var categoryViewItem: CategoryViewItem

    /**
     * The binding the card of the item last selected chose at the geo location; null for none.
     */
    var geoLandscapeBinding: String? = null
    private lateinit var args: Arguments

    /**
     * Evaluated once on first access, so a later replacement of categoryViewItem does not change
     * the title; throws if the decoded category has no title.
     */
    private val titleLazy: Lazy<String> = lazy { checkNotNull(categoryViewItem.title) }
    val title: String
        get() = titleLazy.value

    /**
     * Throws IllegalStateException when the arguments lack a location id.
     */
    val locationId: String
        get() = checkNotNull(args.getString("locationId"))

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    fun getLoadingFlow() = loading

    private val actions = ActionModeController()
    private val landscapeEvents = LandscapeEvents()
    /**
     * Maps the currently selected location to its landscape id. If the selected item already has
     * that id, nothing happens; otherwise the matching item is selected, or the selection is
     * cleared when none matches.
     */
    private val locationListener: (Event) -> Unit = listener@{
        val selectedId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)
        val selectedItem = items.find { it.isSelected }
        if (selectedItem?.landscapeId == selectedId) return@listener

        val item = items.find { it.landscapeId == selectedId }
        if (item != null) {
            Log.info(tag, "onLocationManagerChange: item=$item")
            selectItem(item)
        } else {
            clearSelection()
        }
    }

    /**
     * Action-mode commands leave with request code 1 and are renumbered to 2, so onActivityResult
     * sends their results to onDismiss instead of onItemResult; any other code throws.
     */
    private fun convertRequestCode(requestCode: Int): Int {
        return when (requestCode) {
            1 -> 2
            else -> throw Error("Unexpected code $requestCode")
        }
    }

    fun onPageChanged(position: Int) {
        actions.onPageChanged(position)
    }

    /**
     * Code 1 comes from onItemClick and code 2 from renumbered action commands; any other code
     * throws.
     */
    fun onActivityResult(result: ActivityResult) {
        when (result.requestCode) {
            1 -> {
                onItemResult(result)
            }

            2 -> {
                onDismiss()
            }

            else -> throw Error("Unknown request code ${result.requestCode}")
        }
    }

    fun isSelectionBlocked(): Boolean {
        return false
    }

    /**
     * Ignored while the state is expanded; otherwise rereads the loader's categories, which must
     * already be loaded or checkNotNull throws.
     */
    private fun onCategoryUpdated(state: ObviTiaState) {
        Log.info(tag, "onCategoryUpdated:")
        if (state.isExpanded) return
        val items = checkNotNull(categoryLoader.categories.value)
        onItemsUpdated(items)
    }

    private fun onItemsUpdated(list: List<CategoryViewItem>) {
        Log.info(tag, "onItemsUpdated: count=${list.size}")
        if (list.isEmpty()) {
            loading.value = false
            return
        }
        val item = list.firstOrNull { categoryViewItem.categoryId == it.categoryId }
        // A missing category is tolerated only while the loader is still loading; once loading has
        // finished, the next check throws.
        if (item == null && categoryLoader.isLoading()) return
        checkNotNull(item)
        if (item.isStub) return
        // List equality is structural, so a reload with the same contents leaves the view
        // untouched.
        if (itemsFlow.value == item.items) return

        item.items = item.items
        loading.value = false
        categoryViewItem = item
        // Refilled in place rather than replaced, so itemsFlow keeps pointing at the same list
        // that selection and updates mutate.
        items.clear()
        items.addAll(item.items)
        itemsFlow.value = items
    }

    private fun onItemResult(result: ActivityResult) {
        // Runs before the early returns, so a license change triggers a reload even when the
        // result is code 11.
        if (updateLicenseState()) {
            reloadItems()
        }

        val resultCode = result.resultCode
        if (resultCode == 11) return

        val itemId = result.data.getString("item") ?: return
        val item = LandscapeViewItem.fromJsonString(itemId)

        when (resultCode) {
            12 -> {
                // The removal event fires only when the item is still listed, but itemsEvent is
                // dispatched either way.
                val i = items.indexOfFirst { it.landscapeId == item.landscapeId }
                if (i != -1) {
                    items.removeAt(i)
                    onItemUpdated(LandscapeActionItem.removed(i, item))
                }
                itemsEvent.dispatch(listOf(item))
                return
            }

            14 -> {
                val surpriseId = checkNotNull(result.data.getString("surprise_id"))
                surpriseIdEvent.dispatch(surpriseId)
                return
            }

            // Checked before the unlock flag, so these codes never reach the unlock or select
            // paths.
            17, 18, 19 -> {
                editPageEvent.dispatch(resultCode to item)
                return
            }
        }

        val unlocked = result.data.getBoolean("landscape_unlocked", false)
        if (unlocked) {
            unlockEvent.dispatch(item)
            return
        }

        // Reached only for result codes not handled above and without the unlock flag.
        selectItem(item)
        geoLandscapeBinding = result.data.getString("geoLandscapeBinding")
        selectedItemEvent.dispatch(item)
    }

    private fun onLandscapeEditResult(id: String?) {
        Log.info(tag, "onLandscapeEditResult $id")
        if (id == null) return
        loading.value = true
        // Registered before loadItems so the next itemsFlow value is caught. If the edited id is
        // absent from that emission, nothing is dispatched and the one-shot listener is gone.
        itemsFlow.addOnce { items ->
            val item = items?.find { it.landscapeId == id } ?: return@addOnce
            editedItemEvent.dispatch(item)
        }
        loadItems()
    }

    /**
     * Events for other categories are dropped. Removals are already applied by the caller, so only
     * updates write into items before the list is copied back into categoryViewItem.
     */
    private fun onItemUpdated(state: LandscapeActionItem) {
        if (state.category != categoryViewItem.categoryId) {
            return
        }
        if (state.isUpdate) {
            items[state.index] = state.item
        }
        categoryViewItem.items = items
        itemUpdateEvent.dispatch(state)
    }

    fun onItemInfoClick(item: LandscapeViewItem) {
        // Only items still marked as needing loading ask the loader to fetch them.
        if (item.needsLoading) {
            categoryLoader.loadItem(item)
        }
    }

    /**
     * Items still loading ignore clicks. In action mode the click toggles selection; otherwise it
     * opens the item with request code 1, passing a geo binding only for geo locations.
     */
    fun onItemClick(i: Int, item: LandscapeViewItem) {
        Log.info(tag, "onItemClick: $item")
        if (item.needsLoading) {
            return
        }
        if (actions.state.value.isStarted) {
            actions.onItemClick(i, item)
        } else {
            val commandEvent = ActivityResultEvent()
            commandEvent.requestCode = 1
            commandEvent.args = LandscapeViewArgs.buildLandscapeBundle(locationId, isGeoLocation(), item,
                geoLandscapeBinding = if (isGeoLocation()) GeoLandscapeBinding.read(locationId) else null)
            this.commandEvent.dispatch(commandEvent)
        }
    }

    /**
     * Returns true only when this press starts a selection, which needs action mode to be idle and
     * an item that supports it.
     */
    fun onItemLongClick(i: Int, viewItem: LandscapeViewItem): Boolean {
        if (actions.state.value.isStarted) {
            return false
        }
        if (viewItem.supportsActionMode) {
            actions.setCategories(mapOf(categoryViewItem.categoryId to categoryViewItem))
            actions.startSelection(i, viewItem)
            return true
        }
        return false
    }

    fun onDismiss() {
        actions.cancel()
    }

    fun startWithArgs(args: Arguments) {
        this.args = args
        // Falls back to "[]" when the key is missing.
        categoryViewItem = CategoryViewItem.fromJsonString(args.getString("categoryItem", "[]"))
        Log.info(tag, "startWithArgs: $title")

        // The same listener receives updates from both the action controller and the loader, so
        // both paths go through onItemUpdated.
        val itemUpdateListener = createEventListener {
            it as LandscapeActionItem
            onItemUpdated(it)
        }

        actions.onItemUpdate.addListener(itemUpdateListener)

        categoryLoader.onItemUpdate.addListener(itemUpdateListener)

        categoryLoader.setSource(CategorySource())
        categoryLoader.categories.add {
            onItemsUpdated(checkNotNull(it))
        }
        categoryLoader.setCategoryListener { onCategoryUpdated(it as ObviTiaState) }

        actions.state.addListener(createEventListener { stateEvent.dispatch(it as ActionModeState) })
        actions.onLoadingChange.add { loading.value = it as Boolean }
        actions.onCommand.add {
            val commandEvent = (it as ActivityResultEvent).duplicate()
            commandEvent.requestCode = convertRequestCode(commandEvent.requestCode)
            this.commandEvent.dispatch(commandEvent)
        }

        actions.dialogState.add { sessionEvent.dispatch(it as DialogState?) }
        actions.onItemsChange.add { itemsEvent.dispatch(it) }

        actions.setSelectableFilter {
            it as LandscapeViewItem
            categoryLoader.isSelectable(it)
        }

        landscapeEvents.onCommand.add { commandEvent.dispatch(it as ActivityResultEvent) }
        landscapeEvents.onLandscapeEdited.add { onLandscapeEditResult((it as LandscapeEditorResult).landscapeId) }

        // Items carried in the arguments are shown without a load. Each item lacking info takes
        // cached info when present; items with no cached entry stay listed with null info.
        if (categoryViewItem.items.isEmpty()) {
            loadItems()
        } else {
            Log.info(tag, "onItemsUpdated: count=${categoryViewItem.items.size}")
            loading.value = false
            // Assign loaded landscape info to items.
            for (item in categoryViewItem.items) {
                if (item.info == null) {
                    item.info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: continue
                }
            }
            items.addAll(categoryViewItem.items)
            itemsFlow.value = items
        }

        // Registered last, after items are in place, so its lookups see the current list.
        locationManager.onChange.add(locationListener)
    }

    /**
     * Clearing first keeps at most one item selected; each change dispatches its own event. The
     * event carries the passed item rather than items[i].
     */
    private fun selectItem(item: LandscapeViewItem) {
        clearSelection()
        val i = items.indexOfFirst { it.landscapeId == item.landscapeId }
        items[i].isSelected = true
        itemUpdateEvent.dispatch(LandscapeActionItem.changed(i, item))
    }

    /**
     * Returns true only when the license state flipped since the last check. For example, a
     * snapshot of true and a live value of false returns true and stores false, so the next call
     * returns false.
     */
    private fun updateLicenseState(): Boolean {
        val isFree = licenseFree != YoModel.licenseManager.isFree()
        if (isFree) {
            // do only when changed
            licenseFree = YoModel.licenseManager.isFree()
        }
        return isFree
    }

    fun getItemsFlow() = itemsFlow

    private fun clearSelection() {
        val i = items.indexOfFirst { it.isSelected }
        if (i == -1) return

        val item = items[i]
        item.isSelected = false
        itemUpdateEvent.dispatch(LandscapeActionItem.changed(i, item))
    }

    /**
     * Emptying itemsFlow first makes the equality check in onItemsUpdated see a difference, so the
     * reloaded list is applied even when its contents are unchanged.
     */
    private fun reloadItems() {
        itemsFlow.value = emptyList()
        loadItems()
    }

    private fun loadItems() {
        Log.info(tag, "loadItems")
        loading.value = true
        categoryLoader.load()
    }

    fun onResume() {
        actions.onResume()
    }

    fun onPause() {
        actions.onPause()
    }

    /**
     * Disposes the controller, loader and landscape events, removes signal listeners, and detaches
     * the location listener.
     */
    fun unsubscribeAll() {
        landscapeEvents.dispose()
        categoryLoader.dispose()
        actions.dispose()
        selectedItemEvent.removeAll()
        stateEvent.removeAll()
        itemUpdateEvent.removeAll()
        loading.removeAll()
        itemsFlow.removeAll()
        surpriseIdEvent.removeAll()
        unlockEvent.removeAll()
        editPageEvent.removeAll()
        commandEvent.removeAll()
        sessionEvent.removeAll()
        editedItemEvent.removeAll()
        locationManager.onChange.remove(locationListener)
    }

    fun isGeoLocation(): Boolean {
        return args.getBoolean("isGeoLocation")
    }

    override fun onDispose() {
        unsubscribeAll()
    }


    /**
     * Starts with a screen's arguments, under the keys of [ObviTiaArgs].
     */
    fun setArgs(args: Bundle2) {
        // Copies the three keys that startWithArgs reads, with isGeoLocation defaulting to false
        // when absent.
        val arguments = Arguments()
        arguments.putString("locationId", args.getString("locationId"))
        arguments.putBoolean("isGeoLocation", args.getBoolean("isGeoLocation", false))
        arguments.putString("categoryItem", args.getString("categoryItem"))
        startWithArgs(arguments)
    }

    companion object
}
