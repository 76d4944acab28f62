/*
 * Announces moving water on photos. The secondary button opens a fixed landscape, and the tertiary
 * button finishes a launched guide. The primary button marks the feature seen and logs it, but
 * only when the checkbox is ticked.
 */
package app.guide2

import app.services.AnalyticsFacade
import i18n.Localizer
import yo.lib.mp.model.options.GeneralOptions

class WaterOnPhotoTutorial(host: GuideHost) : FeatureTutorial(host) {
    init {
        dialog.title = Localizer.localize("Water on photos is moving now!")
        dialog.message = Localizer.localize("The waves reflect the actual wind speed")
        dialog.primaryText = Localizer.localize("Try")
        dialog.setFeatureId("venice_water")
    }

    override fun onSecondaryAction() {
        // openLandscape is posted to the GL thread controller instead of being called directly
        // from the button callback.
        host.getWindow().glThreadController.post {
            host.getWindow().openLandscape("http://landscape.vendor.example/l/2544", false)
        }
    }

    override fun onTertiaryAction() {
        if (!isLaunched) return
        finish()
    }

    override fun onPrimaryAction() {
        if (!dialog.isChecked()) return
        GeneralOptions.markFeatureSeen("waterOnPhoto")
        AnalyticsFacade.logEvent("water_on_photo_seen", null)
    }
}
