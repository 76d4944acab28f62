/*
 * Checks that a showcase landscape's card, opened after the host has loaded and the showcase has
 * been fetched from the local server, shows the dalte_dex image view holding a bitmap. idleUntil
 * advances the main looper in 100 ms steps until the cover is shown or 10 seconds of wall time
 * have passed. The activity is torn down at the end of the test.
 */
package yo.host.ui.landscape.card

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import app.host3.Host
import app.landscape.ui.LandscapeViewItem
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LoadShowcaseTask
import java.time.Duration

/**
 * The card of a showcase landscape shows its cover, read from the landscape's downloaded photo.
 */
@RunWith(RobolectricTestRunner::class)
class CardCoverTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * A getter, so a new shadow of the main looper is fetched on every access.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Each round advances the looper clock by 100 ms and runs what falls due, then sleeps 5 ms so
     * that background threads can post.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test
    fun theCoverShowsTheLandscapesPhoto() {
        idleUntil { Host.isLoadFinished }
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        // Fills the showcase repository from the local server before the card opens, so landscape
        // 101 is known to it.
        local.run(LoadShowcaseTask(YoModel.showcaseRepo))
        val item = LandscapeViewItem("1", LandscapeServer.resolvePhotoLandscapeId("101"))
        item.shortId = "101"
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl("101")
        val intent = Intent(RuntimeEnvironment.getApplication(), CalreNoActivity::class.java)
            .putExtra("item", item.toJsonString())
            .putExtra("locationId", "#home")
            .putExtra("scrollToComments", false)
        val controller = Robolectric.buildActivity(CalreNoActivity::class.java, intent).setup()
        val activity = controller.get()
        // A lambda, so each check looks the view up again; it can be null until the layout holds
        // it.
        val cover = { activity.findViewById<ImageView>(R.id.dalte_dex) }
        idleUntil { cover()?.isShown == true }

        assertTrue(cover().isShown)
        // A BitmapDrawable in the view means that decoded image data was set into it.
        assertTrue(cover().drawable is BitmapDrawable)
        // Takes the activity down through pause, stop and destroy.
        controller.pause().stop().destroy()
    }
}
