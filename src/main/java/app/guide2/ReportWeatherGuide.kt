/*
 * Shows a tooltip on the report-weather button. shouldShow() needs the service to be available and
 * the feature unseen, then defers to the reminder counter. The counter advances on each not-due
 * check and again on a finish after wasShownLongEnough().
 */
package app.guide2

import app.ui.button.PressButton
import build.BuildFlags
import i18n.Localizer
import yo.lib.mp.model.options.GeneralOptions
import math.MathUtils2

class ReportWeatherGuide(host: GuideHost) : TooltipGuide(host) {

    init {
        setAnalyticsEvent("ugc_weather_button_guide_launch")
        setTitle(Localizer.get("Fix Weather"))
        hintKey = "reportWeatherButton"
    }

    override val button: PressButton
        get() = screen.reportWeatherButton

    override fun doFinish() {
        super.doFinish()
        // Advances the reminder counter only when wasShownLongEnough() holds.
        if (wasShownLongEnough()) {
            GeneralOptions.reportWeatherGuideRemindCounter = GeneralOptions.reportWeatherGuideRemindCounter + 1
        }
    }

    companion object {

        fun shouldShow(): Boolean {
           if (!BuildFlags.isServiceAvailable()) return false
           if (GeneralOptions.wasFeatureSeen("reportWeatherButton")) return false
           // A not-due check returns false and advances the counter, so shouldShow() changes
           // stored state even when it shows nothing.
           if (!MathUtils2.isRemindDue(GeneralOptions.reportWeatherGuideRemindCounter)) {
               GeneralOptions.reportWeatherGuideRemindCounter = GeneralOptions.reportWeatherGuideRemindCounter + 1
               return false
           }
           return true
        }
    }
}
