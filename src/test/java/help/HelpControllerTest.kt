/*
 * Drives the main screen's help dialog under Robolectric. The first test starts MainActivity
 * itself and polls until the dock holds MainFragment; the others use MainScreenRun with GL
 * shadows. The tests check the list's second item, the prefix of the report mail's subject, and
 * requestedOrientation. While help is open the orientation is USER_PORTRAIT, and it must return to
 * its earlier value after a cancel or after leaving through the report action. Values are read
 * before finish() and asserted after it, so teardown runs even when an assertion fails.
 */
package help

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.activity.MainScreenRun.Companion.declineOnboarding
import android.view.View
import org.robolectric.annotation.Config
import yo.activity.Es3Gles
import yo.activity.MainScreenRun
import yo.activity.MainThreadGlSurface
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelpControllerTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun menuHelpListsTheProblems() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        // Declines onboarding on every poll until MainFragment fills the dock, for at most 200
        // looper steps.
        idleUntil {
            declineOnboarding(activity)
            activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment
        }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        fragment.openHelp()
        val root = ShadowDialog.getLatestDialog() as AlertDialog
        val list = root.findViewById<ListView>(R.id.list)!!
        assertTrue(root.isShowing)
        // The adapter item's toString carries the text after "title=", and index 1 is the second
        // problem in the list.
        assertEquals("Forecast doesn't come true", list.adapter.getItem(1).toString().substringAfter("title="))
        controller.pause().stop().destroy()
    }

    @Test
    @Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
    fun reportIssueNamesTheAppsBuild() {
        val main = MainScreenRun()
        main.fragment.openHelp()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.action_section)!!.performClick()
        // the mail's subject names the build by the manifest's version code
        val mail = shadowOf(main.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val subject = mail.getStringExtra(Intent.EXTRA_SUBJECT)!!
        main.finish()
        // The subject is passed as the assertion message, so a failure shows the subject that
        // actually came.
        assertTrue(subject, subject.startsWith("YoWindow Report 1345f "))
    }

    @Test
    @Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
    fun closingTheHelpFreesTheScreensOrientation() {
        val main = MainScreenRun()
        // The orientation is captured before help changes it.
        val before = main.activity.requestedOrientation
        main.fragment.openHelp()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, main.activity.requestedOrientation)
        // the user closes it (Back or a tap outside)
        (ShadowDialog.getLatestDialog() as AlertDialog).cancel()
        // Lets the cancel and dismiss callbacks posted to the main looper run before the
        // orientation is read again.
        shadowOf(Looper.getMainLooper()).idle()
        val after = main.activity.requestedOrientation
        main.finish()
        assertEquals(before, after)
    }

    @Test
    @Config(shadows = [MainThreadGlSurface::class, Es3Gles::class])
    fun leavingTheHelpForTheIssueReportFreesTheScreensOrientation() {
        val main = MainScreenRun()
        val before = main.activity.requestedOrientation
        main.fragment.openHelp()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.action_section)!!.performClick()
        // This is read straight after the click with no looper idle, so the test passes only if
        // the click itself restores the orientation.
        val after = main.activity.requestedOrientation
        main.finish()
        assertEquals(before, after)
    }

    /**
     * The condition is checked before each step. Each step advances the main looper clock by 50 ms
     * and sleeps 5 ms of real time for background threads. After 200 steps the loop stops without
     * failing, and the cast that follows fails instead.
     */
    private fun idleUntil(condition: () -> Boolean) {
        var steps = 0
        while (!condition() && steps < 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            steps++
        }
    }
}
