package app.host2

import app.host3.Host
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * The main screen of an install older than the photo landscapes' and regions' upgrades runs each
 * upgrade once: the next start reads them as done.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class OlderInstallUpgradeTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theUpgradesRunAtTheFirstStartAreDoneAfterARestart() {
        MainScreenRun.idleUntil { Host.isLoadFinished }
        GeneralOptions.installVersionCode = 400
        YoModel.options.apply()

        MainScreenRun().finish()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(GeneralOptions.werePhotoLandscapesUpgradedForYoWindow_2_4)
        assertTrue(GeneralOptions.wereRegionsUpgradedForYoWindow_2_7)
    }
}
