/*
 * Counts the likes rows of a showcase landscape's card and clicks the one it finds. likeRows walks
 * the whole view tree, so duplicate rows with the same id are all counted, which findViewById
 * would not reveal. The test waits for a row to show the local server's count, expects a single
 * row, clicks it and waits for the count to rise by one.
 */
package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
 * The card of a showcase landscape has one header: one likes row, which counts a like. Runs in a
 * JVM of its own: the card's server addresses are fixed at their first use in the process.
 */
@RunWith(RobolectricTestRunner::class)
class CardHeaderTest {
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

    /**
     * Depth-first walk that adds every view with the likes_section id to out; out is shared down
     * the recursion and returned.
     */
    private fun likeRows(view: View, out: MutableList<View> = ArrayList()): List<View> {
        if (view.id == R.id.likes_section) out.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) likeRows(view.getChildAt(i), out)
        return out
    }

    /**
     * Reads the row's likes_text as a string, so the counts are compared as text such as "26".
     */
    private fun count(row: View) = row.findViewById<TextView>(R.id.likes_text).text.toString()

    @Test
    fun oneLikesRowCountsALike() {
        idleUntil { Host.isLoadFinished }
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        // Loads the showcase from the local server before the card is opened.
        local.run(LoadShowcaseTask(YoModel.showcaseRepo))
        val item = LandscapeViewItem("1", LandscapeServer.resolvePhotoLandscapeId("101"))
        item.shortId = "101"
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl("101")
        val intent = Intent(RuntimeEnvironment.getApplication(), CalreNoActivity::class.java)
            .putExtra("item", item.toJsonString())
            .putExtra("locationId", "#home")
            .putExtra("scrollToComments", false)
        val controller = Robolectric.buildActivity(CalreNoActivity::class.java, intent).setup()
        val root = controller.get().findViewById<View>(android.R.id.content)
        // The local server counts 26 likes of landscape 101.
        idleUntil { likeRows(root).any { count(it) == "26" } }

        // The tree is walked again once the count has shown, so a row added late is counted too.
        val rows = likeRows(root)
        assertEquals(1, rows.size)
        assertEquals("26", count(rows[0]))
        // One click on the row has to raise the count from 26 to 27.
        rows[0].performClick()
        idleUntil { count(rows[0]) == "27" }
        assertEquals("27", count(rows[0]))
        // Takes the activity down through pause, stop and destroy.
        controller.pause().stop().destroy()
    }
}
