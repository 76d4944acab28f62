/*
 * Hosts a forecast-settings screen whose station list comes from ForecastSettingsViewModel,
 * forwarding row picks, back presses and dialog answers to that view model. Callbacks are wired
 * first, then intent extras are applied, and only then are the items read into the adapter. The
 * view model signals when to ask a question (onQuestion) and when to close (onApplied).
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import common.Bundle2
import ui.DialogState
import app.host.HostActivity
import i18n.Localizer
import app.ui.alerts.LayoutIds
import app.ui.alerts.StationListAdapter
import app.ui.alerts.ViewIds
import utils.toArgumentMap
import app.weather.settings.ForecastSettingsViewModel
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : HostActivity(YoModel.buildAsyncAccess()) {
    /**
     * Kept in a field so that the very same lambda instance can be passed to removeListener in
     * onBeforeDestroy.
     */
    private val titleListener: (String) -> Unit = { title = it }

    private lateinit var viewModel: ForecastSettingsViewModel
    private lateinit var recyclerView: RecyclerView

    override fun onHostReady(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.forecastSettings)
        val toolbar: Toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(ForecastSettingsViewModel::class.java)
        viewModel.onQuestion = { state ->
            showConfirmDialog(state)
        }

        viewModel.onApplied = {
            finish()
        }
        viewModel.title.observe(titleListener)

        val extras = intent.extras
        // With no extras, null is passed on to applyArguments.
        val arg: Bundle2? = extras?.let { Bundle2(it.toArgumentMap()) }
        viewModel.applyArguments(arg)
        recyclerView = findViewById(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = StationListAdapter()
        recyclerView.adapter = adapter
        adapter.addItems(viewModel.getItems())
        // The reported position is mapped back by indexing getItems() again, so that list must
        // keep the order it had when it was added above.
        adapter.onSelectionChanged = { index ->
            viewModel.onItemSelected(viewModel.getItems()[index])
        }
    }

    override fun onBeforeDestroy() {
        viewModel.title.removeListener(titleListener)
    }

    override fun onBackPressed() {
        // A true result means the view model has taken over the back action, so the activity stays
        // open until onApplied calls finish.
        if (viewModel.tryApplyChanges()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Yes resets the location settings and No keeps the location; either answer goes back to the
     * view model.
     */
    private fun showConfirmDialog(state: DialogState) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(state.message)
        builder.setPositiveButton(Localizer.translate("Yes")) { _, _ ->
            viewModel.resetLocationSettings()
        }
        builder.setNegativeButton(Localizer.translate("No")) { _, _ ->
            viewModel.applyKeepLocation()
        }
        builder.create().show()
    }
}
