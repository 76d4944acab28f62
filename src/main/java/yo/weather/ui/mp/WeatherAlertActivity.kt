/*
 * Shows one weather alert, chosen by the locationId and alertId intent extras, in a single-row
 * list. The AlertDetailPanel view model loads the alert, and its report arrives through a one-time
 * signal that binds the source attribution and then sets the adapter. The toolbar title comes from
 * the view model's title, while the secondary title view tracks its subtitle through a listener
 * that is removed on destroy.
 */
package yo.weather.ui.mp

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
import app.weather.settings.AlertDetailPanel
import app.weather.settings.WeatherAlertItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.alert.WeatherAlert

class WeatherAlertActivity : HostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: AlertDetailPanel
    /**
     * Set in onBeforeDestroy so that a report arriving after the screen is gone is ignored.
     */
    private var stopped = false

    companion object

    private fun onAreaNameChange(areaName: String?) {
        getTitleView().text = areaName
    }

    override fun onHostReady(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.weatherAlert)

        // Both extras are required; if either is absent, the !! throws and the screen fails to
        // start.
        val locationId = intent.getStringExtra("locationId")!!
        val alertId = intent.getStringExtra("alertId")!!

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(AlertDetailPanel::class.java)
        title = viewModel.title
        // The current subtitle is shown right away, and the listener below handles later changes.
        getTitleView().text = viewModel.subtitle.value
        viewModel.subtitle.addListener(::onAreaNameChange)

        val recyclerView: RecyclerView = findViewById(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val decoration = AlertSpacingDecoration(dpToPx(0))
        recyclerView.addItemDecoration(decoration)

        // Subscribed before load is called, so the callback is already in place whenever the
        // report is delivered. The source is bound even when the report is null, while the list
        // stays empty if the panel has no alert.
        viewModel.alertReportSignal.once { report ->
            if (stopped) return@once
            AlertSourceBinder.bindSource(this, report?.provider)
            val alert = viewModel.alert ?: return@once
            recyclerView.adapter = AlertAdapter(locationId, alert)
        }
        viewModel.load(locationId, alertId)
    }

    private fun getTitleView(): TextView {
        return findViewById(ViewIds.title)
    }

    override fun onBeforeDestroy() {
        stopped = true
        viewModel.subtitle.removeListener(::onAreaNameChange)
    }

    class AlertAdapter(
        private val locationId: String,
        private val alert: WeatherAlert) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemLayoutId = LayoutIds.alertItem
            val itemView = LayoutInflater.from(viewGroup.context).inflate(itemLayoutId, viewGroup, false)
            return AlertViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            // Exactly one row: the alert passed in.
            return 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as AlertViewHolder, position)
        }

        private fun bindItem(holder: AlertViewHolder, position: Int) {
            val view = holder.itemView
            val item = WeatherAlertItem(alert)
            AlertViewBinder.bindAlert(view, item)
            val detailsView: TextView = view.findViewById(ViewIds.details)
            // Details and instruction rows are hidden with GONE when their text is null, and their
            // text is set to empty so no earlier value lingers.
            detailsView.visibility = if (item.getDetailsText() != null) View.VISIBLE else View.GONE
            detailsView.text = item.getDetailsText() ?: ""
            val instructionView: TextView = view.findViewById(ViewIds.instruction)
            instructionView.visibility = if (alert.instruction == null) View.GONE else View.VISIBLE
            instructionView.text = alert.instruction ?: ""
        }
    }

    class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Adds spacing below every item except the last one
    class AlertSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.adapter ?: return
            val position: Int = parent.getChildAdapterPosition(view)
            val count = adapter.itemCount
            // With AlertAdapter's single row, position 0 equals count - 1, so that row gets no
            // offset at all.
            if (position == count - 1) {
                return
            }
            val start = 0
            outRect.top = start
            outRect.bottom = spacing
        }
    }
}
