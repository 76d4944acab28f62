package yo.host.service

import android.os.Looper
import app.widget3.WidgetModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetInfo
import java.time.Duration

/**
 * The ongoing notification once the current report has expired. A class of its own: after the
 * other notification tests in one process the host's notification kept an earlier test's title.
 */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationExpiryTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * Twelve hours offline the current report has expired: the notification shows the forecast's
     * present weather, as a widget on home does.
     */
    @Test
    fun anExpiredReportGivesWayToTheForecastAsOnAWidget() {
        val title = OngoingNotificationTest.switchOn(local)
        local.run(WeatherLoadTask(WeatherRequest("gn:2643743", "forecast").also { it.clientItem = "test" }))
        val widget = WidgetModel(WidgetInfo(17, 2, "#home"))
        local.server.failingPaths.add("/weather")
        TimeUtils.setCurrentTime(System.currentTimeMillis() + 12 * 3_600_000L)
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12))

            assertEquals(WeatherUtil.formatTemperature(widget.getMomentModel().weather, true), title())
        } finally {
            TimeUtils.setCurrentTime(0)
            widget.dispose()
        }
    }
}
