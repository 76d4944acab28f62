/*
 * Drives the trial dialogs for one landscape id. doStart picks a path from the landscape's info: a
 * zero trial day counter leads to the trial-over dialog, a rewarded trial leads to the unlocked
 * notice, and anything else leads to the unlock offer. From the trial-over dialog, a rewarded
 * video either extends the trial or falls back to the village landscape, and the organizer lets
 * the user pick another landscape. Closing the unlock offer or the unlocked notice finishes the
 * guide unless a finish is already pending.
 */
package app.guide

import core.Log
import core.Platform
import app.dialogs.InfoDialog
import app.dialogs.LandscapeDialog
import app.guide2.GuideBase
import app.host3.Host
import i18n.Localizer
import app.main.MainFragment
import app.services.CrashlyticsFacade
import app.host2.AndroidHostController
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Show dialog to inform user about availability of the selected landscape trial period.
 */
class LandscapeTrialGuide(host: MainPromoController, private val landscapeId: String): GuideBase(host) {

    var myIsCancelled = false

    /**
     * Clears the trial state only when the day counter has reached zero. It then points the main
     * location's city info and the geo location at the village landscape, but only where they
     * still use this landscape id; locations showing another landscape are left untouched.
     */
    private fun replaceWithVillage() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        if (info.trialDaysCounter == 0) {
            info.trialTimestamp = 0L
            info.isRewardedTrial = false
            info.apply()
        }
        val locationManager: LocationManager = Host.shared.model.locationManager
        val mainInfo: LocationInfo = checkNotNull(window.sceneModel.location.mainInfo)
        val cityInfo: LocationInfo = mainInfo.resolveCityInfo()
        if (cityInfo.landscapeId == landscapeId) {
            cityInfo.landscapeId = "com.yowindow.village"
            cityInfo.apply()
            // The city info belongs to mainInfo, so mainInfo gets a full request delta and is
            // applied after the city change.
            val requestDelta = mainInfo.requestDelta()
            requestDelta.all = true
            mainInfo.apply()

        }
        val geoLocationInfo: GeoLocationInfo = locationManager.geoLocationInfo
        if (geoLocationInfo.landscapeId == landscapeId) {
            geoLocationInfo.landscapeId = "com.yowindow.village"
            geoLocationInfo.apply()
        }
        locationManager.apply()
    }

    /**
     * Builds the dialog for an expired trial. The rewarded video button routes to onRewardResult,
     * the secondary button opens the organizer, and cancelling falls back to the village
     * landscape.
     */
    private fun showTrialOverDialog() {
        val mainFragment = (window as AndroidHostController).fragment as MainFragment
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val dialog: LandscapeDialog = (window as AndroidHostController).nativeUi.createLandscapeDialog(Localizer.localize("Landscape trial period is over"), null, 1)
        dialog.setCancellable(true)
        dialog.setPrimaryButtonText(Localizer.localize("Unlock landscape"))
        dialog.enableRewardedVideo()
        dialog.setRewardedVideoButtonText(Localizer.formatDaysLabel(3))
        dialog.setOnRewardedVideoActionCompleted { onRewardResult(info, it) }
        dialog.setCoverVisible(false)
        dialog.setTrialDaysVisible(false)
        dialog.setSecondaryButtonVisible(true)
        dialog.setSecondaryButtonText(Localizer.localize("Select a landscape"))
        dialog.setOnSecondaryButtonClick { onOrganizerOpen(dialog, mainFragment, info) }
        dialog.setOnCancel {
            replaceWithVillage()
        }
        dialog.setOnPrimaryButtonClick { }
    }

    /**
     * Result ids 6, 2 and 5 end in the village fallback. Any other id updates the trial mode from
     * whether the ad was watched, restarts the trial clock at the current time, and shows the
     * unlocked notice.
     */
    private fun onRewardResult(info: LandscapeInfo, result: RewardedVideoResult) {
        if (result.id == 6 || result.id == 2 || result.id == 5) {
            replaceWithVillage()
        } else {
            LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, result.wasAdWatched())
            info.trialTimestamp = Platform.currentTimeMillis()
            info.apply()
            showUnlockedDialog()
        }
    }

    /**
     * Hides the trial-over dialog while the organizer is open. A null selection shows the dialog
     * again; a chosen landscape clears an expired trial and closes the dialog. The fragment's
     * before and after hooks bracket the native window in both cases.
     */
    private fun onOrganizerOpen(dialog: LandscapeDialog, fragment: MainFragment, info: LandscapeInfo) {
        dialog.setVisible(false)
        Log.i("notifyTrialIsOver(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        fragment.win.openLandscapeOrganizer { result: LandscapeOrganizerResult ->
            if (result.selectedLandscapeId == null) {
                dialog.setVisible(true)
            } else {
                if (info.trialDaysCounter == 0) {
                    info.trialTimestamp = 0
                    info.isRewardedTrial = false
                    info.apply()
                }
                dialog.close()
            }
            fragment.onAfterNativeActivityClosed()
        }
    }

    /**
     * Offers the trial of a landscape that is not yet unlocked. Without a loaded manifest, the
     * title falls back to "?", no cover id is set, and the condition is reported to the crash
     * reporter instead of throwing.
     */
    private fun showUnlockDialog() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val landscapeTitle: String
        val dalteDexId: String?
        if (info.hasManifest) {
            landscapeTitle = Localizer.localize(checkNotNull(info.manifest.name))
            dalteDexId = info.manifest.defaultView.id
        } else {
            landscapeTitle = "?"
            dalteDexId = null
            CrashlyticsFacade.recordException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
        }
        val message = Localizer.format("\"{0}\" landscape is a part of Full Version.", landscapeTitle) + " " + Localizer.localize("However, you can try it now.")
        val dialog = window.nativeUi.createLandscapeDialog(landscapeTitle, message, 1)
        dialog.setPrimaryButtonText(Localizer.localize("Unlock landscape"))
        dialog.setDescription(Localizer.localize("All the landscapes available in Full Version of YoWindow"))
        dialog.setSecondaryButtonVisible(false)
        dialog.setCoverId(dalteDexId)
        // doStart reaches this dialog only with a nonzero counter, so this shows the remaining
        // trial days.
        dialog.setTrialDaysCounter(info.trialDaysCounter)
        dialog.setOnPrimaryButtonClick {

        }
        // The finishPending check stops a close that comes after the guide has already begun
        // finishing from calling finish again.
        dialog.onClose.add {
            if (finishPending) return@add
            finish()
        }
    }

    /**
     * Confirms a three-day unlock. A missing manifest is handled the same way as in
     * showUnlockDialog.
     */
    private fun showUnlockedDialog() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val landscapeTitle: String
        if (info.hasManifest) {
            landscapeTitle = Localizer.localize(checkNotNull(info.manifest.name))
        } else {
            landscapeTitle = "?"
            CrashlyticsFacade.recordException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
        }
        val unlockDialog: InfoDialog = host.getWindow().nativeUi.createInfoDialog()
        unlockDialog.setText(Localizer.format("Landscape \"{0}\" unlocked.", landscapeTitle))
        unlockDialog.setDetails(Localizer.formatDaysMessage(3))
        unlockDialog.setOnClose { onUnlockResult(it)  }
        unlockDialog.show()
    }

    /**
     * The dialog argument is not used; the guide finishes once, unless a finish is already
     * pending.
     */
    private fun onUnlockResult(it: InfoDialog) {
        if (!finishPending) finish()
    }

    /**
     * The cast requires the landscape to be in the collection before the guide starts. A zero
     * counter takes priority over the rewarded flag.
     */
    override fun doStart() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        if (info.trialDaysCounter == 0) {
            showTrialOverDialog()
        } else if (info.isRewardedTrial) {
            showUnlockedDialog()
        } else {
            showUnlockDialog()
        }
    }
}
