/*
 * Shows a prompt offering to add a photo landscape, with "Add" and "Remind Me Later" buttons and a
 * remind checkbox. Launch runs on the UI thread, logs analytics, resets the "photoLandscape"
 * next-offer count and saves options. "Add" starts a nested LandscapeDiscoveryGuide set up for the
 * gallery and camera buttons and waits for its finishedEvent. The skip path schedules a later
 * offer only when the checkbox was checked and no photo landscape exists yet.
 */
package app.guide2

import i18n.Localizer
import core.Log
import core.Platform
import app.services.AnalyticsFacade
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class PhotoLandscapeDialog(host: GuideHost): TimedGuide(host) {
    private var remindMe = false
    private var guide: LandscapeDiscoveryGuide? = null
    private val cancelListener = CancelListener()

    override fun doLaunch() {
        Platform.checkUiThread()
        AnalyticsFacade.logEvent("photo_landscape_guide_launch", null)
        GeneralOptions.setNextOfferLaunchCount("photoLandscape", -1L)
        YoModel.options.apply()
        showPrompt()
    }

    /**
     * The nested guide's finishedEvent drives this dialog's finish through CancelListener.
     */
    private fun onAddClick() {
        AnalyticsFacade.logEvent("photo_landscape_button_discovery", null)
        LandscapeDiscoveryGuide(host).apply {
            isNested = true
            title = Localizer.get("Add your photo to YoWindow")
            isGalleryAndCameraButtons = true
            step = 2
            finishedEvent.add(cancelListener)
            this@PhotoLandscapeDialog.guide = this
            start()
        }
    }

    private fun onSkipped() {
        Log.i("skipped, remindMe=${remindMe}")
        // Once a photo landscape exists, no reminder is scheduled.
        if (GeneralOptions.wasPhotoLandscapeMade) {
            if (active) finish()
            return
        }
        if (remindMe) {
            // set make me landscape offer next launch
            GeneralOptions.scheduleNextLaunchOffer("photoLandscape", 2)
            YoModel.options.apply()
        }
        // After scheduling, a guide that is no longer active just returns.
        if (!active) return
        finish()
    }

    private fun showPrompt() {
        val builder = PromptBuilder(window.getNativeUi().createDialog())
        builder.title = Localizer.get("Add your photo to YoWindow")
        builder.primaryLabel = Localizer.get("Add")
        builder.iconName = "eiffel_tower"
        builder.closeOnTap = true
        builder.isCancelable = true
        builder.secondaryLabel = Localizer.get("Remind Me Later")
        builder.primaryListener = { onAddClick() }
        // Keeps remindMe in step with the checkbox, so onSkipped reads its latest state.
        builder.onRemindChanged = {
            remindMe = builder.isRemindChecked
        }
        builder.secondaryListener = { onSkipped() }
        builder.show()
    }

    private inner class CancelListener: ObjectEventListener<GuideBase> {
        override fun onEvent(event: GuideBase) {
            // The field is set in onAddClick, before the nested guide starts.
            val guide = checkNotNull(guide)
            Log.i("cancelled=${guide.isCancelled}")
            // A cancelled nested guide goes through onSkipped, which may already finish this
            // dialog. The active check below then stops a second finish.
            if (guide.isCancelled) {
                onSkipped()
            }
            this@PhotoLandscapeDialog.guide = null
            if (!active) return
            finish()
        }
    }
}
