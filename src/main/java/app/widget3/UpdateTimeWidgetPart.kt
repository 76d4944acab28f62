/*
 * Shows when the widget's weather was last updated and keeps that text current. onUpdate writes
 * the formatted update time into the views, then restarts a timer whose delay lands just past the
 * next whole minute of weather age. Each tick asks the controller for a new update and sets the
 * timer again with a freshly computed delay.
 */
package app.widget3

import android.widget.RemoteViews
import rs.lib.mp.event.EventListenerFactory
import app.time.GuideTimer
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetController

class UpdateTimeWidgetPart(host: WidgetController) : WidgetPart(host) {
    private val listener = EventListenerFactory.create { timer: GuideTimer -> onTimerTick(host, this, timer) }
    private val ticker = GuideTimer(1000)

    override fun onStart() {
        ticker.onTick.add(listener)
        ticker.stop()
    }

    override fun onStop() {
        ticker.onTick.remove(listener)
    }

    override fun onUpdate(views: RemoteViews?) {
        setUpdateTime(views)
        refreshUpdateTime()
    }

    private fun setUpdateTime(views: RemoteViews?) {
        if (views == null) return
        val moment = host.locationRef.getMomentModel().weather.updateTime.value
        views.setTextViewText(R.id.update_time, WeatherUtil.formatUpdateTimeWhen(moment))
    }

    private fun refreshUpdateTime() {
        ticker.stop()
        val weather = host.locationRef.getMomentModel().weather
        val weatherAge = WeatherUtil.getWeatherAgeSec(weather)
        // An age of -1 means no age is known, so the timer stays stopped until the next update.
        if (weatherAge == -1L) {
            return
        }

        val second = 1000

        // milliseconds until the weather age reaches the next minute
        val stepSize = 60
        // For a weather age of 125 s, 125 % 60 = 5, so intervalRaw = 60 - 5 + 1 = 56 s. The tick
        // then lands at an age of 181 s, one second into the next minute.
        val intervalRaw = stepSize - (weatherAge % stepSize) + 1
        val interval = intervalRaw * second
        ticker.setDelay(interval)
        ticker.start()
    }


    companion object {
        private fun onTimerTick(controller: WidgetController, part: UpdateTimeWidgetPart, timer: GuideTimer) {
            controller.requestUpdate()
            part.refreshUpdateTime()
        }
    }
}
