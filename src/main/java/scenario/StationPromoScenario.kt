/*
 * Plays a scripted promo on the station landscape. Setup fixes the clock and the displayed moment,
 * opens the scene in summer and feeds the location canned current and forecast weather shifted to
 * that moment. It also posts a rename of the location. Once beginScenario runs, doTick waits 2 s,
 * advances local time quickly until a stop time, holds for 5 s, then finishes. doFinish turns off
 * the global debug flags.
 */
package scenario

import core.Platform
import landscape.wheel.StationLandscape
import time.TimeUtils
import landscape.element.DebugMode
import core.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil
import yo.lib.mp.model.location.Location

class StationPromoScenario(controller: ScenarioController): BaseScenario(controller) {

    /**
     * The values used are 0 during setup, 1 for the initial wait, 3 while time advances and 4 for
     * the final hold. Any other value makes doTick do nothing.
     */
    private var phase = 0
    private var phaseStartTime = 0L

    override fun setupScenario() {
        phase = 0
        val window = controller.window
        val sceneModel = window.sceneModel

        val location = sceneModel.location

        val momentModel = sceneModel.momentModel
        val moment = momentModel.moment
        val timeZone = moment.timeZone

        // A fixed local time is converted to GMT by subtracting the location's offset. An offset
        // of 3 h removes 3 × 3,600,000 = 10,800,000 ms.
        TimeUtils.setCurrentTime(currentTime = TimeUtils.toMillis(year = 2014, month = 9, day = 9, hour = 5, minute = 12, second = 0)
                - (location.requireInfo().timeZone * (60 * 60 * 1000L)).toLong())

        // Builds the gmt value for the shown moment from 03:00 local time; the moment's time
        // zone in hours is converted to milliseconds and subtracted.
        val title = TimeUtils.toMillis(year = 2014, month = 9, day = 11, hour = 3, minute = 0, second = 0) - (timeZone * (60 * 60 * 1000L)).toLong()

        // Set before openScene, so the scene opens already showing this moment.
        momentModel.moment.gmt = title

        val seasonId = "summer"
        openScene("com.yowindow.station", seasonId)

        val currentJson = controller.loadWeatherJson("currentForPromo")
        // Current conditions are shifted to the moment's GMT value, while the forecast is shifted
        // using the time zone.
        val currentJsonAdjusted = DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, title)
        location.weather.current.debugJson = currentJsonAdjusted

        val forecastJson = controller.loadWeatherJson("forecastForPromo")
        val forecastJsonAdjusted = DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, timeZone)
        location.weather.forecast.setDebugJson(forecastJsonAdjusted)

        // Runs later on the main thread and uses the controller's loadedData.
        Platform.mainThread().post { renameLocation(location, this) }
    }

    /**
     * The cast throws ClassCastException if the open landscape is not a StationLandscape.
     */
    override fun beginScenario() {
        phase = 1
        phaseStartTime = System.currentTimeMillis()
        (controller.window.glView.landscapeHud.landscape as StationLandscape).currentLandscape.relayoutForWindowMode()
    }

    override fun doFinish() {
        DebugFlags.isEnabled = false
        DebugMode.setEnabled(false)
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        val momentModel = controller.window.sceneModel.momentModel
        val moment = momentModel.moment
        when (phase) {
            1 -> {
                // Phase 1 holds for 2000 ms of wall time before time starts moving.
                if (System.currentTimeMillis() - phaseStartTime < 2000) return
                phase = 3
                phaseStartTime = System.currentTimeMillis()
            }
            3 -> {
                // advance the local time by 4 hours per real second
                val step = 60 * 4 * 60 * 1000
                // step is 14,400,000 ms. A 16 ms frame at timeScale 1 gives 14,400,000 × 16 / 1000
                // = 230,400 ms of scene time. A larger timeScale slows the advance.
                val deltaTime = (step * ticker.getDeltaMs() / 1000f / DebugFlags.timeScale).toLong()
                val localTime = moment.localTime + deltaTime
                moment.localTime = localTime
                // The moment and the model are invalidated before apply, so the new local time is
                // recomputed and published.
                moment.invalidate()
                momentModel.invalidateAll()
                momentModel.apply()
                // Each field is tested on its own, so 11:15:01 matches but 12:05:30 does not.
                if (TimeUtils.getHour(localTime) >= 11 && TimeUtils.getMinute(localTime) >= 15 && TimeUtils.getSecond(localTime) > 0) {
                    phase = 4
                    phaseStartTime = System.currentTimeMillis()
                }
            }
            4 -> {
                // Phase 4 keeps the final frame for 5000 ms before finishing.
                if (System.currentTimeMillis() - phaseStartTime < 5000) return
                finish()
            }
            else -> {}
        }
    }

    companion object {
        private fun renameLocation(location: Location, runnable: StationPromoScenario) {
            // checkNotNull throws if the location has no mainInfo. The location manager is then
            // invalidated and applied so the new name is picked up.
            checkNotNull(location.mainInfo).name = runnable.controller.loadedData.findCityName("10")
            val locationManager = YoModel.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }
    }
}
