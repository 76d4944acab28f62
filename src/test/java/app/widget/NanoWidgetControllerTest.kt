/*
 * Loads location info for one id and builds a NanoWidgetController for a WidgetInfo on that id. It
 * inflates the widget's RemoteViews into a FrameLayout and checks that location_name shows the
 * cached location's formatted title. Options are reset and the location manager is started before
 * the load. The looper is idled after the controller exists, so its queued work has run before the
 * views are created.
 */
package app.widget

import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.options.Options
import yo.widget.WidgetInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NanoWidgetControllerTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun nanoWidgetShowsItsLocation() {
        YoModel.options = Options()
        YoModel.locationManager.start()
        local.run(LocationInfoLoadTask(LocationInfoRequest("gn:3067696").also { it.clientItem = "test" }))
        val context = RuntimeEnvironment.getApplication()
        val controller = NanoWidgetController(context, WidgetInfo(1, 3, "gn:3067696"))
        shadowOf(Looper.getMainLooper()).idle()
        // A null from createRemoteViews fails the test through !!. apply inflates the views into a
        // real view tree, as a widget host would.
        val view = controller.createRemoteViews()!!.apply(context, FrameLayout(context))
        assertEquals(LocationInfoCache.get("gn:3067696")!!.formatTitle(), view.findViewById<TextView>(R.id.location_name).text.toString())
    }
}
