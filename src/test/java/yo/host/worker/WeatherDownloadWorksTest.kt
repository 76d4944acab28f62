package yo.host.worker

import android.os.Looper
import androidx.work.WorkManager
import app.host3.Host
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.widget.WidgetInfo

/**
 * The host start starts the weather download works: a widget of the home location gets its
 * periodic download work.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherDownloadWorksTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun homeWidgetGetsDownloadWork() {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(Host.isLoadFinished)
        YoModel.widgetManager.addWidget(WidgetInfo(1, 1, "#home"))
        YoModel.widgetManager.notifyChanged()
        val works = WorkManager.getInstance(Host.context).getWorkInfosForUniqueWork(WeatherDownloadWorker.uniqueWorkName("#home", "current")).get()
        assertTrue(works.isNotEmpty())
    }
}
