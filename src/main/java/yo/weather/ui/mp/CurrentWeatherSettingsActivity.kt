/*
 * Shows a settings screen that lists weather providers and stations and leaves every decision to
 * CurrentWeatherSettingsViewModel. onHostReady routes the view model's callbacks to dialogs, URL
 * opening, map launching and scrolling, and routes adapter clicks back to the view model. It then
 * passes the intent extras to the view model and builds the list. refreshList rebuilds the whole
 * list as a provider section followed by a station section, and click handlers find a view-model
 * index by subtracting a section header's adapter position. Results from the map screen return
 * through onActivityResult.
 */
package yo.weather.ui.mp

import app.ui.alerts.ConsentDialogs
import app.ui.alerts.LayoutIds
import app.ui.alerts.StationListAdapter
import app.ui.alerts.ViewIds
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import build.BuildFlags
import bundleutil.toBundle
import common.Bundle2
import startup.AppInit
import app.host.HostActivity
import i18n.Localizer
import results.ActivityResults
import app.services.CrashlyticsFacade
import app.weather.settings.CurrentWeatherSettingsViewModel
import app.weather.settings.ErrorWeatherItem
import app.weather.settings.HeaderItem
import app.weather.settings.ItemType
import app.weather.settings.ListItem
import app.weather.settings.StationItem
import ui.ActivityResultEvent as ActivityRequest
import ui.ActivityResult
import ui.DialogState
import state.LoadState
import utils.toArgumentMap
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

/**
 * Built on HostActivity with asynchronous model access, so onStart reads the license manager only
 * once isAsyncAccessReady is true.
 */
class CurrentWeatherSettingsActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * Holds the license state seen at the last check, so onStart can rebind the rows only when
     * that state has flipped.
     */
    private var unlimited = false
    /**
     * Looked up on every read, so it is only usable after setContentView in onHostReady.
     */
    private val recyclerView: RecyclerView
        get() = findViewById(ViewIds.recyclerView)

    /**
     * The cast fails if this is read before onHostReady sets the adapter.
     */
    private val providerAdapter: StationListAdapter
        get() = recyclerView.adapter as StationListAdapter

    override fun onHostReady(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.currentWeatherSettings)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { v -> navigateUp(v) }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        unlimited = YoModel.licenseManager.isUnlimited
        viewModel = ViewModelProvider(this)[CurrentWeatherSettingsViewModel::class.java]
        // observeForever ignores the lifecycle, so onBeforeDestroy must remove this same observer
        // instance.
        viewModel.title.observeForever(titleObserver)
        viewModel.onItemChanged = { item -> onAdapterItemSelected(item) }
        viewModel.onShowDialog = { state -> handleViewState(state) }
        viewModel.onShowMessage = { message -> showMessage(message) }
        viewModel.onUrlOpen = { url -> openUrl(url) }
        viewModel.onMapOpen = { request -> handleActivityRequest(request) }
        // Scrolls to the station that the view model chose from a map result.
        viewModel.onStationFromResult = { item -> scrollToItem(item) }
        viewModel.onNoLicense = { onCloseRequest() }
        // Shows a warning dialog, and accepting it runs the state's onAccept action.
        viewModel.onPwsConfirm = { state -> showError(state) }
        viewModel.onFinish = { finishActivity() }
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = StationListAdapter()
        // Provider and station rows both report selection here with their adapter position.
        adapter.onSelectionChanged = { position -> onProviderClick(adapter, position) }
        adapter.setOnInfoClickListener { position -> onStationClick(adapter, position) }
        // The bind callback deletes any StationItem it receives and ignores other item types.
        adapter.setOnBindListener { item -> onItemAction(item) }
        adapter.setOnRetryClickListener { onRetryClick() }
        adapter.setOnLinkClickListener { position -> onMoreClick(position) }
        adapter.setOnItemClickListener { header -> onHeaderClick(header as HeaderItem) }
        recyclerView.adapter = adapter
        val args = intent.extras
        // When the intent has no extras, the view model is initialised with null.
        val requestArgs = if (args != null) Bundle2(args.toArgumentMap()) else null
        viewModel.initWithArguments(requestArgs)
        // Registered after initWithArguments, and every change to the stations rebuilds the whole
        // list.
        viewModel.setOnStationsChanged { onFirstLoad() }
        refreshList()
    }

    override fun onBeforeDestroy() {
        viewModel.title.removeObserver(titleObserver)
        // Empties the adapter's backing list without notifying the adapter.
        providerAdapter.getItems().clear()
    }

    /**
     * Kept as a single property instance so that removeObserver matches the lambda given to
     * observeForever.
     */
    private val titleObserver: (String?) -> Unit = { title -> setTitleText(title) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results return before super is called and never reach the view model.
        if (resultCode != RESULT_OK) return
        val result = ActivityResult(requestCode, resultCode)
        ActivityResults.attachData(result, data)
        viewModel.handleStationResult(result)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The view model handles back first, and returning true stops the default navigation.
        if (!viewModel.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        // The license manager is only read once asynchronous model access is ready.
        if (!isAsyncAccessReady) {
            return
        }
        if (unlimited != YoModel.licenseManager.isUnlimited) {
            unlimited = YoModel.licenseManager.isUnlimited
            // Rebinds every row when the license state changed while the screen was stopped.
            providerAdapter.notifyDataSetChanged()
        }
    }

    private fun navigateUp(v: View?) {
        onBackPressed()
    }

    private fun onAdapterItemSelected(item: ListItem) {
        providerAdapter.refreshItem(item)
    }

    private fun finishActivity() {
        finish()
    }

    // The adapter position covers the provider section first, then the station section
    private fun onProviderClick(adapter: StationListAdapter, id: Int) {
        // For example, with the provider header at 0 and three providers, a click at 2 gives
        // provider index 1. A click at 5 with the map header at 4 gives index 4, which falls
        // through and selects station 0. A null group or map item throws.
        val providerHeaderPosition = adapter.indexOfItem(viewModel.providerGroup ?: error("Required value was null."))
        val providerPosition = id - (providerHeaderPosition + 1)
        if (providerPosition < viewModel.providerItems.size) {
            viewModel.onProviderSelected(viewModel.providerItems[providerPosition])
            return
        }

        val stationHeaderPosition = adapter.indexOfItem(viewModel.mapItem?:error("Required value was null."))
        val stationPosition = id - (stationHeaderPosition + 1)
        if (stationPosition < viewModel.stations.size) {
            viewModel.chooseStation(viewModel.stations[stationPosition])
        }
    }

    private fun onStationClick(adapter: StationListAdapter, globalPosition: Int) {
        val stationHeaderPosition = adapter.indexOfItem(viewModel.mapItem ?: error("Required value was null."))
        // The map header is missing when the list shows no station section, such as during loading
        // or when the list is empty.
        if (stationHeaderPosition == -1) {
            CrashlyticsFacade.recordException(IllegalStateException("onItemClick(), stationHeaderPosition is -1"))
            return
        }
        val stationPosition = globalPosition - (stationHeaderPosition + 1)
        // A position at or above the map header cannot belong to a station.
        if (stationPosition < 0) {
            error("Unexpected stationPosition = $stationPosition")
        }

        // Crash keys record the sizes before throwing, so the mismatch between the list and the
        // view model can be diagnosed.
        if(stationPosition > viewModel.stations.size - 1) {
            CrashlyticsFacade.setInt("stationItems.size",  viewModel.stations.size)
            CrashlyticsFacade.setInt("stationHeaderPosition",  stationHeaderPosition)
            CrashlyticsFacade.setInt("globalPosition",  globalPosition)
            error("position > stationItems.size - 1")
        }

        val station = viewModel.stations[stationPosition]
        viewModel.onStationClick(station)
    }

    private fun onItemAction(item: ListItem) {
        when (item) {
            is StationItem -> viewModel.deleteStation(item)
        }
    }

    private fun onRetryClick() {
        viewModel.reloadStations()
    }

    /**
     * The position is ignored, and any link row triggers the same action.
     */
    private fun onMoreClick(id: Int) {
        viewModel.onLinkClick()
    }

    private fun onHeaderClick(header: HeaderItem) {
        viewModel.openStationMap()
    }

    private fun onFirstLoad() {
        refreshList()
    }

    private fun handleViewState(state: DialogState) {
        renderState(state)
    }

    private fun showMessage(message: String) {
        showMessageDialog(message)
    }

    private fun openUrl(url: String) {
        // Opening the link is delegated to BuildFlags.openUrl.
        BuildFlags.openUrl(url)
    }

    private fun handleActivityRequest(request: ActivityRequest) {
        openStationsMap(request)
    }

    private fun onCloseRequest() {
        // The missing-license callback shows an unlock dialog instead of closing the screen.
        ConsentDialogs.showUnlockDialog(this)
    }

    private fun showError(state: DialogState) {
        ConsentDialogs.showWarningDialog(this, state.message) { runStateAction(state) }
    }

    private fun runStateAction(state: DialogState) {
        state.onAccept?.invoke()
    }

    // Only request code 11 opens the stations map
    private fun openStationsMap(request: ActivityRequest) {
        // Other request codes are ignored. The screen also stays put when args are null or cannot
        // become a Bundle.
        if (request.requestCode == 11) {
            val intent = Intent(this, StationsMapActivity::class.java)
            val map = request.args?.toMap()
            if (map != null) {
                val bundle = map.toBundle()
                if (bundle != null) {
                    intent.putExtras(bundle)
                    // The same request code comes back to onActivityResult and then to
                    // handleStationResult.
                    startActivityForResult(intent, request.requestCode)
                }
            }
        }
    }

    private fun setTitleText(title: String?) {
        setTitle(title)
    }

    private fun scrollToItem(item: ListItem) {
        val position = providerAdapter.indexOfItem(item)
        // An item that is not in the adapter returns -1, and the method then does nothing.
        if (position < 0) return
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
        layoutManager!!.scrollToPositionWithOffset(position, 0)
    }

    private fun renderState(state: DialogState) {
        // The three lambdas map to onAccept, onDecline and onSkip in the order that
        // showConsentDialog takes them, and a null action does nothing.
        ConsentDialogs.showConsentDialog(this, state.message, {
            runLoadingAction(state)
        }, {
            runErrorAction(state)
        }) {
            runSuccessAction(state)
        }
    }

    private fun runLoadingAction(state: DialogState) {
        state.onAccept?.invoke()
    }

    private fun runErrorAction(state: DialogState) {
        state.onDecline?.invoke()
    }

    private fun runSuccessAction(state: DialogState) {
        state.onSkip?.invoke()
    }

    private fun showMessageDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // "Yes" confirms the pending provider change and "No" cancels it.
        builder.setPositiveButton(Localizer.get("Yes")) { dialog, which -> onDialogConfirm(dialog, which) }
        builder.setNegativeButton(Localizer.get("No")) { dialog, which -> onDialogCancel(dialog, which) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onDialogConfirm(dialog: DialogInterface, which: Int) {
        viewModel.confirmProviderChange()
    }

    private fun onDialogCancel(dialog: DialogInterface, which: Int) {
        viewModel.cancelProviderChange()
    }

    private fun refreshList() {
        // AppInit.init runs before any view-model state is read.
        AppInit.init()
        val loadState = viewModel.stationListState
        val items = providerAdapter.getItems()
        items.clear()
        items.add(viewModel.providerGroup)
        items.addAll(viewModel.providerItems)
        val stationItems: List<StationItem> = viewModel.stations
        // PROGRESS gives the header, the providers and one loading row. ERROR with two stations
        // gives the header, the providers, the map item, two stations, the add row and an error
        // row.
        if (loadState == LoadState.PROGRESS) {
            items.add(ListItem(ItemType.TYPE_LOADING))
        } else if (loadState == LoadState.ERROR) {
            // The map header is added only when there are stations, so onStationClick sees -1
            // otherwise.
            if (stationItems.isNotEmpty()) {
                items.add(viewModel.mapItem)
            }
            items.addAll(stationItems)
            items.add(viewModel.addStationItem)
            val retryLabel = Localizer.get("Retry")
            val messageLabel = Localizer.get("Error")
            val errorItem = ErrorWeatherItem(retryLabel, messageLabel)
            items.add(errorItem)
        } else {
            // Any other state with no stations shows only the add row after the providers.
            if (viewModel.stations.isEmpty()) {
                items.add(viewModel.addStationItem)
            } else {
                items.add(viewModel.mapItem)
                items.addAll(stationItems)
                items.add(viewModel.addStationItem)
            }
        }
        // The whole list is replaced, so every row is rebound instead of only the changed rows.
        providerAdapter.notifyDataSetChanged()
    }
}
