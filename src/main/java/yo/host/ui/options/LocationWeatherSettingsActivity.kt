/*
 * Shows a location's weather settings as a list of sections that LocationSettingsViewModel
 * supplies. Once the host is ready, the activity sets up the toolbar, gets the view model and
 * subscribes to its title and list models; each list update rebuilds the adapter, and item clicks
 * are passed back to the view model by position. The view model asks for sub-screens through
 * onActivityOpen, which this activity turns into intents for startActivityForResult, and any
 * result triggers a refresh of the items. The view model is released in onBeforeDestroy.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.host3.Host
import app.host.HostActivity
import intents.SettingsIntents
import layouts.ItemLayouts
import listui.ItemListAdapter
import app.weather.settings.LocationSettingsViewModel
import app.weather.settings.SectionItem
import ui.ActivityResultEvent
import rs.lib.mp.ui.ListItem
import app.ui2.formatStationTitle
import yo.app.R

class LocationWeatherSettingsActivity : HostActivity(Host.instance) {
    private lateinit var adapter: ItemListAdapter
    override fun onHostReady(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_weather_settings_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val vm = ViewModelProvider(this).get(LocationSettingsViewModel::class.java)
        // Assigned before the observers are registered, because showStations and the click
        // listener both read this field.
        viewModel = vm
        vm.titleModel.observe { setTitle(it) }
        vm.listModel.observe { showStations(it) }
        vm.onActivityOpen = { launchForResult(it) }
        // Called only after both observers and onActivityOpen are in place, so anything it
        // publishes reaches them.
        vm.onLocationChanged()
    }

    override fun onBeforeDestroy() {
        val vm = viewModel
        vm.release()
        super.onBeforeDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns early, and also skips the super call, when isAsyncAccessReady is false;
        // otherwise every result refreshes the items, whatever its request or result code.
        if (!isAsyncAccessReady) return
        val vm = viewModel
        vm.refreshItems()
        super.onActivityResult(requestCode, resultCode, data)
    }

    private val itemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        viewModel.onItemClick(position)
    }

    private val listView: ListView
        get() {
            return findViewById(R.id.list)
        }

    private fun launchForResult(request: ActivityResultEvent) {
        val requestCode = request.requestCode
        val intent: Intent
        // Request code 1 opens the location info editor and 2 opens the weather settings for the
        // location, both with the request's args; any other code throws.
        when (requestCode) {
            1 -> {
                intent = SettingsIntents.editLocationInfo(request.args)
            }
            2 -> {
                intent = SettingsIntents.loadLocationWeather(request.args)
            }
            else -> throw IllegalArgumentException("Unexpected code ${request.requestCode}")
        }
        startActivityForResult(intent, request.requestCode)
    }

    private fun showStations(list: List<SectionItem>) {
        val itemList = list.map { item ->
            ListItem(item.id.toString(), item.summary.toString()).apply {
                // For example, an item with id 0 gets the formatted station title when
                // getStationInfo() is non-null, and keeps its own title otherwise.
                title =
                    if (item.id == 0) {
                        // the item with id 0 takes its title from the station info when it is present
                        if (viewModel.getStationInfo() != null) formatStationTitle(checkNotNull(viewModel.getStationInfo()))
                        else item.title
                    } else item.title
            }
        }
        // A new adapter is built on every list update, so the whole list is replaced instead of
        // patched.
        adapter = ItemListAdapter(this, ItemLayouts.locationWeatherSettingsItem, itemList)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }

    private lateinit var viewModel: LocationSettingsViewModel
}
