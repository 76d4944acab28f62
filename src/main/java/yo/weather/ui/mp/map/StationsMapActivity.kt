/*
 * Lists the weather stations near the location given in the intent and hands the picked one back
 * to the caller. onHostReady builds the toolbar and the list, passes the intent's extras to the
 * StationsMapViewModel, subscribes a listener to its station data and only then asks for the list.
 * A tap on a row's info selects that station through the view model, whose chosen callback sets
 * the result and finishes. onBeforeDestroy removes the same listener instance.
 */
package yo.weather.ui.mp.map

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import app.state.StateResult
import app.ui.alerts.ConsentDialogs
import app.ui.alerts.LayoutIds
import app.ui.alerts.StationListAdapter
import app.ui.alerts.ViewIds
import app.weather.settings.StationItem
import app.weather.settings.StationsMapViewModel
import bundleutil.toBundle
import common.Bundle2
import i18n.Localizer
import utils.toArgumentMap
import yo.lib.mp.model.YoModel

/**
 * The weather stations around a location ("extra_lat", "extra_long", "location_id"); a picked
 * station's id goes back as "station_id". The map SDK is not here, so the stations are listed in
 * the map's place.
 */
class StationsMapActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: StationsMapViewModel
    private val adapter = StationListAdapter()
    /**
     * Kept in a field so onBeforeDestroy can remove this exact lambda; each state replaces all
     * rows, and a null state or null data leaves the list empty.
     */
    private val stationsListener: (StateResult<List<StationItem>?>?) -> Unit = { state ->
        adapter.getItems().clear()
        adapter.addItems(state?.data ?: emptyList())
    }

    override fun onHostReady(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.forecastSettings)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = Localizer.translate("Weather stations")
        viewModel = ViewModelProvider(this)[StationsMapViewModel::class.java]
        // The extras are required: an activity started without any throws here.
        viewModel.setArgs(Bundle2(intent.extras!!.toArgumentMap()))
        // The chosen station's arguments become the result intent's extras, which the caller reads
        // back in onActivityResult.
        viewModel.setStationChosenCallback { args ->
            setResult(RESULT_OK, Intent().putExtras(args.toMap().toBundle()))
            finish()
        }
        viewModel.setLicenseRequiredCallback { ConsentDialogs.showUnlockDialog(this) }
        val list = findViewById<RecyclerView>(ViewIds.recyclerView)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // The click reports a row position, and the item there is cast to StationItem, so every
        // row in the adapter must be one.
        adapter.setOnInfoClickListener { viewModel.selectStation(adapter.getItems()[it] as StationItem) }
        // The listener is added before the request so that a result delivered at once still fills
        // the list.
        viewModel.getStationsData().add(stationsListener)
        viewModel.requestStationList()
    }

    override fun onBeforeDestroy() {
        // The view model can outlive the activity, so the listener, which holds the adapter, is
        // removed here.
        viewModel.getStationsData().remove(stationsListener)
    }
}
