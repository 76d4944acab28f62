/*
 * Announces one landscape by id, titling the dialog with the localized manifest name. The
 * secondary button selects that landscape in the window, and the tertiary button finishes a
 * launched guide. The primary button records the feature as seen, but only when the checkbox is
 * ticked.
 */
package app.guide2

import app.services.AnalyticsFacade
import i18n.Localizer
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

/**
 * Guide announcing a new landscape
 */
class NewLandscapeTutorial(host: GuideHost, private val landscapeId: String, dialogFeatureId: String?) : FeatureTutorial(host) {
    /**
     * Defaults to the landscape id but is mutable, so the key marked seen and logged can differ
     * from the landscape that gets selected.
     */
    var featureId: String = landscapeId

    init {
        dialog.setFeatureId(dialogFeatureId)
        // checkNotNull throws IllegalStateException during construction if the manifest has no
        // name.
        dialog.title = Localizer.localize(checkNotNull(LandscapeInfoCollection.get(landscapeId).manifest.name))
        dialog.message = Localizer.localize("New landscape")
        dialog.primaryText = Localizer.localize("Open")
    }

    override fun onSecondaryAction() {
        host.getWindow().selectLandscape(landscapeId, false)
    }

    override fun onTertiaryAction() {
        // Before launch the tertiary button does nothing.
        if (!isLaunched) return
        finish()
    }

    override fun onPrimaryAction() {
        if (!dialog.isChecked()) return
        GeneralOptions.markFeatureSeen(featureId)
        AnalyticsFacade.logEvent("new_landscape_offered", hashMapOf("featureId" to featureId))
    }
}
