/*
 * Announces the free weather map with a preview image. The secondary button starts a
 * RadarButtonGuide through the host, and the tertiary button finishes a launched guide. The
 * primary button marks the feature seen and logs it, but only when the checkbox is ticked.
 */
package app.guide2

import app.services.AnalyticsFacade
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class UnlimitedRadarTutorial(host: GuideHost) : FeatureTutorial(host) {
    init {
        dialog.title = Localizer.localize("Weather map is free now")
        // The two sentences are localized separately and joined with a single space.
        dialog.message = Localizer.localize("See where rain and clouds are moving.") + " " + Localizer.localize("No limits!")
        dialog.primaryText = Localizer.localize("Next")
        dialog.setFeatureId("radar_preview")
        dialog.setImageUrl("http://" + YoModel.rootDomain + "/img/forever/radar_preview", "ru")
    }

    override fun onSecondaryAction() {
        val t: TimedGuide = RadarButtonGuide(host)
        // launchRequested is set before the guide is handed to the host.
        t.launchRequested = true
        host.startGuide2(t)
    }

    override fun onTertiaryAction() {
        if (!isLaunched) return
        finish()
    }

    override fun onPrimaryAction() {
        if (!dialog.isChecked()) return
        GeneralOptions.markFeatureSeen("unlimitedRadar")
        AnalyticsFacade.logEvent("unlimited_radar_seen", null)
    }
}
