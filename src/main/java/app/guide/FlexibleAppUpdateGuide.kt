/*
 * Offers an update once per remote release. isUpdateNeeded decides whether to offer it, doLaunch
 * starts an update session through the main fragment's help controller, and the session callback
 * stores the offered version code and then finishes the guide.
 */
package app.guide

import core.Log
import app.guide2.TimedGuide
import app.main.AppUpdateController
import rs.lib.mp.RsError
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class FlexibleAppUpdateGuide(host: MainPromoController): TimedGuide(host) {
    companion object {
        /**
         * True only when an update is available, remote config flags a new release, and that
         * release's version code differs from the last offered one; for example, last offered 120
         * with remote 121 gives true, and 121 with 121 gives false.
         */
        fun isUpdateNeeded(): Boolean {
            if (!YoModel.isAppUpdateAvailable) return false
            val remoteConfig = YoModel.remoteConfig
            Log.i("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=${remoteConfig.isNewReleaseAvailable}, release_version_code=${remoteConfig.releaseVersionCode}")
            if (!remoteConfig.isNewReleaseAvailable) return false
            val remoteReleaseCode = remoteConfig.releaseVersionCode
            val lastOfferVersionCode = GeneralOptions.appUpdate.lastOfferVersionCode
            Log.i("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=${lastOfferVersionCode}")
            return lastOfferVersionCode != remoteReleaseCode
        }
    }

    private fun onUpdateSessionCallback(e: RsError?) {
        Log.i("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=$e, myIsCancelled=$finishPending")
        val remoteConfig = YoModel.remoteConfig
        val remoteReleaseCode = remoteConfig.releaseVersionCode
        // Stored whether or not e is null, so a failed session also counts as the offer for this
        // release and is not repeated.
        GeneralOptions.appUpdate.lastOfferVersionCode = remoteReleaseCode
        YoModel.options.apply()
        if (finishPending) return
        finish()
    }

    override fun doLaunch() {
        val helpController: AppUpdateController = checkNotNull((host as MainPromoController).mainFragment.helpController)
        helpController.startUpdateSession(0) {
            onUpdateSessionCallback(it)
        }
    }
}
