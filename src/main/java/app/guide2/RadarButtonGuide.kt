/*
 * Shows a tooltip on the radar button, titled "Radar" for US locations or radar countries and
 * "Map" otherwise. shouldShow() requires that the map is available, the feature is unseen, a
 * remote-config flag is on and precipitation is forecast today at the selected location. It also
 * needs a due reminder counter, which each not-due check advances. The counter advances as well
 * when a tooltip finishes after wasShownLongEnough().
 */
package app.guide2

import app.ui.button.PressButton
import math.MathUtils2
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.options.GeneralOptions

class RadarButtonGuide(host: GuideHost) : TooltipGuide(host) {
    init {
        setAnalyticsEvent("radar_button_guide_launch")
        hintKey = "radarButton"
        // checkNotNull throws IllegalStateException when the selected id does not resolve.
        val locationId = checkNotNull(YoModel.locationManager.resolveId(YoModel.locationManager.getSelectedId()))
        val locationInfo = LocationInfoCache.get(locationId)
        val radarButton = locationInfo.isUsa || LocationConstants.isForecaRadarCountry(locationInfo.countryId)
        val openMap1 = Localizer.get("Map")
        val openMap = if (radarButton) Localizer.get("Radar") else openMap1
        setTitle(openMap + "\n" + Localizer.get("See where rain and clouds are moving."))
    }

    override val button: PressButton
        get() = screen.radarButton

    override fun doFinish() {
        super.doFinish()
        if (wasShownLongEnough()) {
            GeneralOptions.radarButtonGuideRemindCounter = GeneralOptions.radarButtonGuideRemindCounter + 1
        }
    }

    companion object {
        fun shouldShow(): Boolean {
            if (!YoModel.isMapAvailable || GeneralOptions.wasFeatureSeen("radarButton") || GeneralOptions.wasFeatureSeen("radar")) return false
            if (!YoModel.remoteConfig.getBoolean("show_radar_button")) return false

            // check forecast
            val model = YoModel
            // A temporary Location is selected only to read today's forecast and is disposed
            // straight after.
            val location = Location(model.locationManager, "checkForecastForRadarGuide")
            location.select(model.locationManager.getSelectedId())
            val isRainToday = location.weather.forecast.checkPrecipitationToday()
            location.dispose()
            if (!isRainToday) return false
            // Because of this step, each call to shouldShow() counts as a reminder check and may
            // change stored state.
            if (!MathUtils2.isRemindDue(GeneralOptions.radarButtonGuideRemindCounter)) {
                GeneralOptions.radarButtonGuideRemindCounter = GeneralOptions.radarButtonGuideRemindCounter + 1
                return false
            }
            return true
        }
    }
}
