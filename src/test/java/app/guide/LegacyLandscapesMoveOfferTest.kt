package app.guide

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import app.host3.Host
import app.main.MainFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.Es3Gles
import yo.activity.MainActivity
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.Disk
import yo.lib.mp.model.FolderDocumentsProvider
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.time.Duration

/**
 * An older install with landscapes in the legacy folder is offered their move at launch; its
 * "Remind Me Later" unticked is kept; with a storage folder chosen before, they are moved there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class LegacyLandscapesMoveOfferTest {
    @get:Rule
    val local = LocalServerRule()

    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun idle(ms: Long) {
        for (i in 0 until ms / 100) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test
    fun theMoveIsOfferedAtLaunch() {
        val (controller, fragment) = launchWithALegacyLandscape()
        assertTrue(fragment.win.guideHost.currentGuide is AuthoredLandscapesMigrationPromo)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertTrue(message.contains("could be lost"))
        controller.pause().stop().destroy()
    }

    @Test
    fun remindMeLaterUntickedIsKeptOverARestart() {
        val (controller, _) = launchWithALegacyLandscape()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.checkbox).isChecked = false
        dialog.cancel()
        idle(300)
        controller.pause().stop().destroy()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertFalse(GeneralOptions.authoredLandscapesAndroidQMigrationGuide.toShow)
    }

    @Test
    fun withAStorageFolderChosenBeforeTheLegacyLandscapesAreMovedAtLaunch() {
        // The user chose the folder earlier, e.g. through the organizer's Restore.
        val storage = File(RuntimeEnvironment.getApplication().cacheDir, "storage")
        FolderDocumentsProvider.install(storage)
        YoStorage.landscapeStorage.initializeWithUri(FolderDocumentsProvider.treeUri.toString())
        val (controller, _) = launchWithALegacyLandscape()
        assertTrue(File(storage, "Landscapes/my/my_garden/landscape.ywlj").isFile)
        assertFalse(File(Disk.getStorageDirPath(1), "my_garden").exists())
        controller.pause().stop().destroy()
        // The storage object outlives the application object: the next test starts without a folder.
        YoStorage.landscapeStorage.forgetCurrentStorageFolder()
    }

    /**
     * Starts the main screen of an older install with a landscape in the legacy folder; gives it
     * once the launch's promos are up.
     */
    private fun launchWithALegacyLandscape(): Pair<ActivityController<MainActivity>, MainFragment> {
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(5)
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val garden = File(Disk.getStorageDirPath(1), "my_garden")
        garden.mkdirs()
        File(garden, "landscape.ywlj").writeText("{\"name\":\"Garden\",\"type\":\"picture\"}")
        val locationManager = YoModel.locationManager
        locationManager.setFixedHomeId(locationManager.resolveHomeId())
        locationManager.apply()
        GeneralOptions.installVersionCode = 1200
        GeneralOptions.tutorialComplete = true
        GeneralOptions.setTutorialInspectorComplete(true)
        GeneralOptions.screenSwipeLastUseTimestamp = System.currentTimeMillis()
        GeneralOptions.setWasAnyLandscapeSelected(true)
        GeneralOptions.wasPhotoLandscapeMade = true
        for (feature in listOf("radarButton", "unlimitedRadar", "waterOnPhoto", "alarmClock")) GeneralOptions.markFeatureSeen(feature)
        GeneralOptions.setWasOpenAnyLandscapeSeen(true)
        // The offer as an earlier test of the class left it in the process's options: due again.
        GeneralOptions.authoredLandscapesAndroidQMigrationGuide.toShow = true
        GeneralOptions.authoredLandscapesAndroidQMigrationGuide.timestamp = 0L

        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val activity = controller.get()
        for (i in 0 until 600) {
            if (activity.findViewById<View>(R.id.wait_screen)?.isShown == false) break
            idle(100)
        }
        idle(5000)
        return controller to activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
    }
}
