/*
 * Offers, on Android 10 and later, to move the user's own landscapes into permitted storage.
 * isMigrationNeeded decides whether to show the offer, and onStart runs a StoragePermissionWizard
 * in migration mode. The wizard's single result saves the show-again choice, finishes the promo
 * and, on OK, starts MoveLandscapesToPermittedStorageTask. The wizard field is set only while a
 * wizard runs, and doFinish cancels that wizard when the promo is finished before it answers.
 */
package app.guide

import android.content.Context
import android.os.Build
import app.image.Check
import dratalia.MoveLandscapesToPermittedStorageTask
import permission.PermissionUtil
import promo.HostedPromo
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import time.TimeUtils
import app.host.StoragePermissionWizard
import app.host.PermissionMode
import java.io.File
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Android 10+ legacy landscapes migration promo
 */
class AuthoredLandscapesMigrationPromo(host: MainPromoController) : HostedPromo(host) {
    private var wizard: StoragePermissionWizard? = null
    /**
     * Receives one result, since it is registered with addOnce. The show-again flag is read from
     * the wizard before the reference is dropped, so the wizard must still be set when the result
     * arrives. When finishPending is set the promo is already being cancelled, so neither finish()
     * nor the migration runs.
     */
    private val wizardListener = object : EventListener<StoragePermissionWizard.Result> {
        override fun onEvent(result: StoragePermissionWizard.Result) {
            GeneralOptions.authoredLandscapesAndroidQMigrationGuide.toShow = checkNotNull(wizard).showAgain
            YoModel.options.apply()
            wizard = null
            if (finishPending) {
                return
            }
            finish()
            if (result == StoragePermissionWizard.Result.OK) {
                startMigration()
            }
        }
    }

    companion object {
        fun isMigrationNeeded(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }

            val options = GeneralOptions

            val toShow = options.authoredLandscapesAndroidQMigrationGuide.toShow
            if (!toShow) {
                return false
            }

            val migratedVersion = GeneralSettings.getAreLegacyLandscapesMovedToStorage()
            if (migratedVersion) {
                return false
            }

            // The offer is skipped for 86400000 after the stored start time. For example, started
            // at 1,000,000 and checked at 50,000,000 gives 49,000,000 < 86,400,000, so it is not
            // shown.
            val timestamp = TimeUtils.getCurrentTime()
            val startTimestamp =
                options.authoredLandscapesAndroidQMigrationGuide.timestamp
            if (!TimeUtils.isUnset(startTimestamp)
                && (timestamp - startTimestamp < 86400000)
            ) {
                return false
            }

            val isExternalStorageReadGranted =
                PermissionUtil.isGranted(
                    context,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            if (!isExternalStorageReadGranted) {
                return false
            }

            val path = File(LandscapeStorage(context).getDirPath(1))
            val files = LandscapeStorage.listLandscapes(path)
            // With no landscapes to move, the guide is switched off, so later checks stop at the
            // toShow test.
            if (files.isEmpty()) {
                options.authoredLandscapesAndroidQMigrationGuide.toShow = false
                return false
            }

            return true
        }
    }

    override fun onStart() {
        Check.assertNull(wizard, "Wizard NOT null")
        val controller = host
        val mainFragment = (controller as MainPromoController).mainFragment
        val wizard = StoragePermissionWizard(mainFragment, mainFragment.activityResultController)
        wizard.resultEvent.addOnce(wizardListener)
        this.wizard = wizard
        wizard.start(PermissionMode.MIGRATION)
        // Stamped on every start, which begins the one-day pause checked by isMigrationNeeded.
        GeneralOptions.authoredLandscapesAndroidQMigrationGuide.timestamp = TimeUtils.getCurrentTime()
    }

    override fun doFinish() {
        super.doFinish()
        if (finishPending) {
            wizard?.cancel()
            wizard = null
        }
    }

    private fun startMigration() {
        MoveLandscapesToPermittedStorageTask().start()
    }
}
