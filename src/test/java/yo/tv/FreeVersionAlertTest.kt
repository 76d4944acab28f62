package yo.tv

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.Es3Gles
import yo.activity.MainScreenRun.Companion.idleUntil
import yo.activity.MainThreadGlSurface
import yo.lib.mp.model.Edition
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import java.time.Duration

/**
 * The Unlimited edition on a television with the free version still installed tells so once: the
 * alert closed is not shown again after a restart (a JVM of its own: the edition stays set).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainThreadGlSurface::class, Es3Gles::class], qualifiers = "land-television")
class FreeVersionAlertTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun theAlertOnceClosedIsNotShownAfterARestart() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = "yo.app.free" })
        YoModel.edition = Edition.UNLIMITED
        val controller = Robolectric.buildActivity(TvActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        controller.pause().stop().destroy()
        // The restarted app reads the stored options.
        YoModel.options.readRootJson(YoModel.options.readStoredJson())
        assertFalse(GeneralOptions.toShowUnlimitedVsFreeAlert)
    }
}
