package yo.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.CheckBox
import app.guide2.EggHuntTutorial
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.location.EasterDateFinder
import yo.lib.mp.model.options.EggHuntOptions
import java.time.Duration
import java.util.Calendar

/**
 * On Easter Sunday the main screen starts the egg hunt as it opens the landscape; an egg found and
 * the welcome's "Don't show again" are kept over a restart.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
class EasterEggHuntTest {
    @get:Rule
    val local = LocalServerRule()

    @After
    fun tearDown() {
        TimeUtils.setCurrentTime(0L)
    }

    @Test
    fun anEggFoundIsStillFoundAfterARestart() {
        TimeUtils.setCurrentTime(EasterDateFinder.find(Calendar.getInstance().get(Calendar.YEAR), true))
        val run = MainScreenRun()
        val model = run.fragment.win.glView.landscapeHost.landscapeNest.context.eggHuntModel
        val index = EggHuntModel.HIDING_PLACES.keys.first { !model.getEgg(it).isFound }
        // What the egg's tap does (EggActor.doTap)
        model.getEgg(index).isFound = true
        MainScreenRun.idleUntil { EggHuntModel(EggHuntOptions.jsonString).getEgg(index).isFound }
        run.finish()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(EggHuntModel(EggHuntOptions.jsonString).getEgg(index).isFound)
    }

    @Test
    fun theHuntsAdFreeWeekIsKeptAfterARestart() {
        TimeUtils.setCurrentTime(EasterDateFinder.find(Calendar.getInstance().get(Calendar.YEAR), true))
        val run = MainScreenRun()
        val model = run.fragment.win.glView.landscapeHost.landscapeNest.context.eggHuntModel
        EggHuntModel.HIDING_PLACES.keys.forEach { model.getEgg(it).isFound = true }
        MainScreenRun.idleUntil { YoModel.licenseManager.isTrial() }
        run.finish()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(YoModel.licenseManager.isTrial())
    }

    @Test
    fun theWelcomeNotToBeShownAgainIsNotShownAfterARestart() {
        val run = MainScreenRun()
        EggHuntTutorial(run.fragment.win.guideHost).apply { launchRequested = true }.start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<CheckBox>(R.id.alert_checkbox).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        run.finish()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertTrue(EggHuntOptions.isWelcomeSeen)
    }

    @Test
    fun theAppLeftWhileTheNextEggsHintShowsDoesNotCrash() {
        TimeUtils.setCurrentTime(EasterDateFinder.find(Calendar.getInstance().get(Calendar.YEAR), true))
        val run = MainScreenRun()
        val overlay = run.fragment.win.glView.screen.getOverlay()
        val before = overlay.children.size
        // The valley's egg found on the village: the hint names where the next egg is.
        run.fragment.win.glThreadController.post { run.fragment.win.glView.landscapeHost.landscapeNest.context.eggHuntModel.getEgg(5).isFound = true }
        MainScreenRun.idleUntil { overlay.children.size > before }
        run.activity.onBackPressed()
        assertTrue(run.activity.isFinishing)
        run.finish()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    @Test
    fun onEasterSundayTheMainScreenStartsTheEggHunt() {
        // Easter Sunday of this year, as the app's table has it, at home in Mexico City.
        TimeUtils.setCurrentTime(EasterDateFinder.find(Calendar.getInstance().get(Calendar.YEAR), true))
        val run = MainScreenRun()
        assertTrue(run.fragment.win.glView.landscapeHost.landscapeNest.context.eggHuntModel.isEnabled())
        run.finish()
    }

    @Test
    fun onEasterSundayOfAnotherYearThanTheDevicesTheMainScreenStartsTheEggHunt() {
        // The app's clock on Easter Sunday 2025 (20 April in the app's table), the device's in its own year.
        TimeUtils.setCurrentTime(TimeUtils.toMillis(2025, 4, 20, 12, 0, 0))
        val run = MainScreenRun()
        assertTrue(run.fragment.win.glView.landscapeHost.landscapeNest.context.eggHuntModel.isEnabled())
        run.finish()
    }
}
