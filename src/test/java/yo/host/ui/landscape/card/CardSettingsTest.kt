/*
 * Opens a photo landscape's card right after the showcase is loaded and counts the children of
 * settings_layout. It first waits until at least one child exists, then idles the looper for
 * another 2 seconds so that later updates can add more, and expects exactly two children, one for
 * Water and one for Ice. The activity is torn down at the end of the test.
 */
package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.host3.Host
import app.landscape.ui.LandscapeViewItem
import org.junit.Assert.assertEquals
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
 * The card of a photo landscape with water, opened before its manifest is loaded, shows one Water
 * and one Ice switch. Runs in a JVM of its own, as CardHeaderTest.
 */
@RunWith(RobolectricTestRunner::class)
class CardSettingsTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * A getter, so each use gets the main looper's shadow afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Advances the looper by 100 ms per round until done() holds or 10 seconds of wall time pass.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test
    fun waterAndIceSwitchesShowOnce() {
        idleUntil { Host.isLoadFinished }
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        local.run(LoadShowcaseTask(YoModel.showcaseRepo))
        val item = LandscapeViewItem("1", LandscapeServer.resolvePhotoLandscapeId("201"))
        item.shortId = "201"
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl("201")
        val intent = Intent(RuntimeEnvironment.getApplication(), CalreNoActivity::class.java)
            .putExtra("item", item.toJsonString())
            .putExtra("locationId", "#home")
            .putExtra("scrollToComments", false)
        val controller = Robolectric.buildActivity(CalreNoActivity::class.java, intent).setup()
        val root = controller.get().findViewById<View>(android.R.id.content)
        // A lambda, so the layout is looked up again on each check.
        val settings = { root.findViewById<ViewGroup>(R.id.settings_layout) }
        // settings() can be null before the layout holds it, so null counts as zero children.
        idleUntil { (settings()?.childCount ?: 0) > 0 }
        // Two more seconds of looper time let any late rebuild of the settings land before they
        // are counted; a rebuild that added the switches twice would show as more than 2 children.
        looper.idleFor(Duration.ofSeconds(2))

        assertEquals(2, settings().childCount)
        controller.pause().stop().destroy()
    }
}
