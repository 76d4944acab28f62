/*
 * Follows an unpaid user on a premium showcase landscape: the card must show Watch video and
 * Unlock landscape, and a click shows a dialog. The looper is then idled for up to 12 seconds of
 * virtual time, after which the activity has to finish with result code 10, the landscape's info
 * has to hold a rewarded trial with one trial day, and the dialog has to be closed. The controller
 * is kept in a field so that @After tears the activity down even when an assertion fails.
 */
package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.host3.Host
import app.landscape.ui.LandscapeViewItem
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowDialog
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LoadShowcaseTask
import java.time.Duration

/**
 * An unpaid user's card of a premium landscape shows the lock: the video that unlocks it never
 * loads, so after the wait the card opens the landscape for a short trial.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeTrialTest {
    @get:Rule
    val local = LocalServerRule()

    private var controller: ActivityController<CalreNoActivity>? = null

    @After
    fun stop() {
        // The safe calls skip teardown when the test failed before the card was opened.
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun watchVideoEndsInNoFillAndAShortTrial() {
        val looper = shadowOf(Looper.getMainLooper())
        // Waits up to 20 seconds of wall time for Host to finish loading.
        val deadline = System.currentTimeMillis() + 20_000
        while (!Host.isLoadFinished && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(5)
        }
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        local.run(LoadShowcaseTask(YoModel.showcaseRepo))
        val id = LandscapeServer.resolvePhotoLandscapeId("302")
        // After the showcase is loaded, landscape 302 has to be in the collection; its info is
        // checked again at the end.
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(id))
        // Preconditions: the license is free and the landscape is premium, or the lock would not
        // show.
        assertTrue(YoModel.licenseManager.isFree() && info.isPremium)
        val item = LandscapeViewItem("3", id)
        item.shortId = "302"
        item.isPremium = true
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl("302")
        item.showComments = false
        val intent = Intent(RuntimeEnvironment.getApplication(), CalreNoActivity::class.java)
            .putExtra("item", item.toJsonString())
            .putExtra("locationId", "#home")
            .putExtra("scrollToComments", false)
        val controller = Robolectric.buildActivity(CalreNoActivity::class.java, intent).setup()
        // The local controller shadows the field, so this.controller is needed to store it for
        // teardown.
        this.controller = controller
        val activity = controller.get()
        // Two seconds of looper time to lay out the lock and its buttons.
        looper.idleFor(Duration.ofSeconds(2))
        val watch = activity.findViewById<TextView>(R.id.yes_button)
        assertEquals("Watch video", watch.text.toString())
        assertEquals("Unlock landscape", activity.findViewById<TextView>(R.id.log_in).text.toString())

        watch.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // At most 120 steps of 100 ms, which is 12 seconds of looper time, stopping early once the
        // activity is finishing.
        for (i in 0 until 120) {
            looper.idleFor(Duration.ofMillis(100))
            if (activity.isFinishing) break
        }

        assertTrue(activity.isFinishing)
        assertEquals(10, shadowOf(activity).resultCode)
        // The trial has to be marked as rewarded and counted as a single trial day.
        assertEquals(1, info.trialDaysCounter)
        assertTrue(info.isRewardedTrial)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
