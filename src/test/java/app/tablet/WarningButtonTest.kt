/*
 * Checks the warning button of the main screen's HUD by setting a fixed home, loading its location
 * info from the local server and walking the GL display tree until a WarningButton appears. The
 * first test follows the tap through the alert list activity to the detail activity, each built by
 * hand from the intent the previous one started; the second replaces the cached current weather
 * with a sample alert report and reads the label the buttons show. Both tests finish their
 * MainScreenRun in a finally block.
 */
package app.tablet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host3.Host
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity

/**
 * A home whose weather from the server carries a warning shows the HUD's warning button; its tap
 * lists the warning, and the list's row shows its detail.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class WarningButtonTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Depth-first: returns the first WarningButton met in child order, or null when the subtree
     * has none.
     */
    private fun find(o: DisplayObject): WarningButton? {
        if (o is WarningButton) return o
        if (o is DisplayContainer) o.children.forEach { c -> find(c)?.let { return it } }
        return null
    }

    /**
     * Collects the text of every TextView under a view, depth-first in child order; other leaf
     * views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aWarningOfTheHomeShowsItsButtonListAndDetail() {
        idleUntil { Host.isLoadFinished }
        // The local server rains on a place every fifth day and warns of it: Buenos Aires,
        // Moscow, Paris, London and Berlin take the days in turn.
        val ids = listOf(3435910, 524901, 2988507, 2643743, 2950159)
        val day = System.currentTimeMillis() / 86_400_000L
        // Days since the epoch pick the city: the ids leave remainders 0, 1, 2, 3 and 4 when
        // divided by five, so exactly one meets (id + day) % 5 == 4 each day; on a day whose
        // remainder is 1, London's 2643743 (remainder 3) is taken.
        val homeId = "gn:" + ids.first { (it + day) % 5 == 4L }
        local.run(LocationInfoLoadTask(LocationInfoRequest(homeId).also { it.clientItem = "test" }))
        YoModel.locationManager.setFixedHomeId(homeId)
        YoModel.locationManager.apply()

        val main = MainScreenRun()
        try {
            var button: WarningButton? = null
            idleUntil {
                // The match is kept in the outer variable so the tap below uses the button the
                // wait found.
                button = find(main.fragment.hostController.glView.screen)
                button != null
            }
            main.tap(button!!)
            val started = main.nextStarted()
            assertEquals(homeId, started.getStringExtra("locationId"))

            val list = Robolectric.buildActivity(WeatherAlertListActivity::class.java, started).setup().get()
            val rows = list.findViewById<RecyclerView>(R.id.recyclerView)!!
            idleUntil { (rows.adapter?.itemCount ?: 0) > 0 }
            assertEquals(1, rows.adapter!!.itemCount)
            val adapter = rows.adapter!!
            // The first row's holder is created and bound straight through the adapter, and a
            // click on its item view starts the detail activity.
            val row = adapter.createViewHolder(rows, adapter.getItemViewType(0))
            adapter.bindViewHolder(row, 0)
            row.itemView.performClick()
            // Takes started intents one by one until one targets the detail activity;
            // generateSequence ends at null, so first throws if none was started.
            val detailIntent = generateSequence { shadowOf(list).nextStartedActivity }.first { it.component?.className == WeatherAlertActivity::class.java.name }
            val detail = Robolectric.buildActivity(WeatherAlertActivity::class.java, detailIntent).setup().get()
            idleUntil { texts(detail.window.decorView).any { it.startsWith("Rain in ") } }
            assertTrue(texts(detail.window.decorView).contains("Rain"))
        } finally {
            main.finish()
        }
    }

    @Test
    fun theLabelOfTheButtonNamesTheMostSevereAlert() {
        idleUntil { Host.isLoadFinished }
        // a place the other test never takes as its home, so the alerts put here stay out of it
        val homeId = "gn:5128581"
        local.run(LocationInfoLoadTask(LocationInfoRequest(homeId).also { it.clientItem = "test" }))
        YoModel.locationManager.setFixedHomeId(homeId)
        YoModel.locationManager.apply()
        // with the HUD folded the button shows an alert's title beside it
        UiOptions.hud.isVisible = false

        val main = MainScreenRun()
        try {
            val request = YoModel.locationManager.createWeatherRequest(homeId, "current")
            // Waits until the record for the current weather exists, then replaces its content
            // with the sample alerts wrapped as weather.alerts.
            idleUntil { WeatherManager.cache.getRecord(request, false) != null }
            val alerts = checkNotNull(WeatherAlertReport.SAMPLE_REPORT_JSON)
            WeatherManager.cache.putDownloadResult(request, JsonObject(mapOf("weather" to JsonObject(mapOf("alerts" to alerts)))), null)
            val buttons = mutableListOf<WarningButton>()
            fun all(o: DisplayObject) {
                if (o is WarningButton) buttons.add(o)
                if (o is DisplayContainer) o.children.forEach { all(it) }
            }
            // The tree is walked once; the wait then polls only the buttons found here.
            all(main.fragment.hostController.glView.screen)
            idleUntil { buttons.any { !it.getLabel()?.text.isNullOrEmpty() } }
            // the fog (moderate) comes first from the server; the flood (extreme) sorts first, as in the list
            assertEquals(listOf("Паводок"), buttons.mapNotNull { it.getLabel()?.text?.takeIf { t -> t.isNotEmpty() } })
        } finally {
            main.finish()
            UiOptions.hud.isVisible = true
        }
    }
}
