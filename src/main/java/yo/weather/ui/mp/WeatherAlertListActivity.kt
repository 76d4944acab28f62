/*
 * Lists every weather alert for the location named by the locationId extra. The WeatherAlertsPanel
 * view model loads the report, which arrives once through alertReportSignal and feeds
 * ReportAdapter. Each row with details opens WeatherAlertActivity with the same locationId plus
 * that alert's id. Title and subtitle handling, and the stopped flag that ignores a report
 * delivered after destroy, follow the same pattern as the detail screen.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import app.ui.alerts.AlertSourceBinder
import app.ui.alerts.AlertViewBinder
import app.ui.alerts.LayoutIds
import app.ui.alerts.ViewIds
import utils.dpToPx
import app.weather.settings.WeatherAlertItem
import app.weather.settings.WeatherAlertsPanel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class WeatherAlertListActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherAlertsPanel
    private var stopped = false

    companion object

    private fun onAreaNameChange(areaName: String?) {
        getTitleView().text = areaName
    }

    override fun onHostReady(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.weatherAlertList)

        // Required extra; a missing value makes !! throw.
        val locationId = intent.getStringExtra("locationId")!!

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(WeatherAlertsPanel::class.java)
        title = viewModel.title
        getTitleView().text = viewModel.subtitle.value
        viewModel.subtitle.addListener(::onAreaNameChange)

        val recyclerView: RecyclerView = findViewById(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val decoration = AlertListSpacingDecoration(dpToPx(0))
        recyclerView.addItemDecoration(decoration)

        // Registered before load. A null report still binds the source but leaves the list without
        // an adapter.
        viewModel.alertReportSignal.once { report ->
            if (stopped) return@once
            AlertSourceBinder.bindSource(this, report?.provider)
            report ?: return@once
            recyclerView.adapter = ReportAdapter(report, locationId)
        }
        viewModel.load(locationId)
    }

    private fun getTitleView(): TextView {
        return findViewById(ViewIds.title)
    }

    override fun onBeforeDestroy() {
        stopped = true
        viewModel.subtitle.removeListener(::onAreaNameChange)
    }

    class ReportAdapter(
        private val alertReport: WeatherAlertReport,
        private val locationId: String
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // The count comes from alerts while rows are read from sortedAlerts, so both lists
            // must have the same length.
            return alertReport.alerts.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemLayoutId = LayoutIds.alertItem
            val itemView = LayoutInflater.from(viewGroup.context).inflate(itemLayoutId, viewGroup, false)
            return ReportViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as ReportViewHolder, position)
        }

        private fun bindItem(holder: ReportViewHolder, position: Int) {
            val view = holder.itemView
            // The position selects from the sorted order, not from the raw alerts order.
            val alert = alertReport.sortedAlerts[position]
            val item = WeatherAlertItem(alert)
            // Only alerts with details open the detail screen
            if (item.hasDetails()) {
                // The extra keys match the ones WeatherAlertActivity reads with getStringExtra.
                holder.itemView.setOnClickListener {
                    val intent = Intent(it.context, WeatherAlertActivity::class.java)
                    intent.putExtra("locationId", locationId)
                    intent.putExtra("alertId", alert.id)
                    holder.itemView.context.startActivity(intent)
                }
            } else {
                // Recycled holders are reused for other alerts, so the listener is cleared here;
                // otherwise a row without details could open a previous row's alert.
                holder.itemView.setOnClickListener(null)
            }
            AlertViewBinder.bindAlert(view, item)
            val detailsView: TextView = view.findViewById(ViewIds.details)
            detailsView.visibility = if (alert.summary == null) View.GONE else View.VISIBLE
            // When summary is null, the view is hidden and its text is left as it was.
            if (alert.summary != null) detailsView.text = alert.summary
        }
    }

    class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Adds spacing below every item except the last one
    class AlertListSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.adapter ?: return
            val position: Int = parent.getChildAdapterPosition(view)
            val count = adapter.itemCount
            // Example: with 3 alerts, positions 0 and 1 get spacing pixels below them and position
            // 2, the last, gets none; top is set to 0 for the others.
            if (position == count - 1) {
                return
            }
            val start = 0
            outRect.top = start
            outRect.bottom = spacing
        }
    }
}
