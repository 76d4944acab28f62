/*
 * Offers the landscape organizer. The secondary button opens it, and the tertiary button finishes
 * a launched guide. When the checkbox is ticked, the primary button stores and applies the seen
 * flag and logs an analytics event.
 */
package app.guide2

import app.services.AnalyticsFacade
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Guide offering to open any landscape for free
 */
class OpenAnyLandscapeTutorial(host: GuideHost) : FeatureTutorial(host) {
    init {
        dialog.title = Localizer.localize("Open any landscape for free")
        // The dialog carries a title and button text only; the message is set to null.
        dialog.message = null
        dialog.primaryText = Localizer.localize("Select a landscape")
        dialog.setFeatureId("open_any_landscape")
    }

    override fun onSecondaryAction() {
        host.getWindow().openLandscapeOrganizer()
    }

    override fun onTertiaryAction() {
        if (!isLaunched) return
        finish()
    }

    override fun onPrimaryAction() {
        if (!dialog.isChecked()) return
        GeneralOptions.setWasOpenAnyLandscapeSeen(true)
        YoModel.options.apply()
        AnalyticsFacade.logEvent("open_any_landscape_offered", null)
    }
}
