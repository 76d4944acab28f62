/*
 * Shows a one-off welcome dialog for the egg hunt after logging a welcome analytics event. Either
 * dialog action finishes the guide. The start action also stores that the welcome was seen, but
 * only when the dialog's checkbox is ticked.
 */
package app.guide2

import app.services.AnalyticsFacade
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.EggHuntOptions

class EggHuntTutorial (host: GuideHost): TimedGuide(host) {
    override fun doLaunch() {
        AnalyticsFacade.logEvent("eggHunt", hashMapOf("action" to "welcome"))
        val dialog = host.getWindow().nativeUi.createDialog()
        dialog.title = Localizer.localize("Easter egg hunt")
        dialog.message = Localizer.format("Try to find {0} eggs we have hidden in YoWindow", "16")
        dialog.primaryText = Localizer.localize("Start")
        dialog.setFeatureId("egg_hunt_welcome")
        dialog.setSecondaryAction { finish() }
        dialog.setPrimaryAction {
            // The seen flag is set and applied only when the box is checked, so an unchecked start
            // leaves the option unchanged.
            if (dialog.isChecked()) {
                EggHuntOptions.isWelcomeSeen = true
                YoModel.options.apply()
            }
            // Runs on every close; after "Start" the secondary action has already finished.
            if (active) finish()
        }
        dialog.show()
    }
}
