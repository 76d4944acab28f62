/*
 * Checks ServerInfoFragment against a local server rule. The fragment is added as a child of a
 * card fragment and bound to an inflated server_info layout, and the main looper is pumped until
 * the downloads text appears. The test then reads the likes count, taps the likes section and
 * waits for the likes text to change. It expects the count plus one, a checked like box, and the
 * landscape info in the collection marked liked.
 */
package app.serverinfo

import android.os.Looper
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.landscape.ui.LandscapeViewItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The card's server info shows the downloads and likes the landscape server counts, and a tap on
 * the likes section sends the like.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServerInfoFragmentTest {
    @get:Rule
    val local = LocalServerRule()

    /**
     * idleUntil runs main-looper tasks every 5 ms until done returns true or 10 s pass; on timeout
     * it returns quietly and leaves the following asserts to fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun showsCountsAndSendsTheLike() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val card = Fragment()
        activity.supportFragmentManager.beginTransaction().add(card, "card").commitNow()
        val item = LandscapeViewItem("showcase", "http://landscape.example/l/seaside")
        // shortId is set before newInstance, so the item holds it when it is handed to the
        // fragment.
        item.shortId = "seaside"
        val fragment = ServerInfoFragment.newInstance(item)
        card.childFragmentManager.beginTransaction().add(fragment, "ServerInfoFragment").commitNow()

        val view = LayoutInflater.from(activity).inflate(R.layout.server_info, null)
        fragment.bindView(view)
        val downloads = view.findViewById<TextView>(R.id.downloads_text)
        idleUntil { downloads.text.isNotEmpty() }
        val likes = view.findViewById<TextView>(R.id.likes_text)
        // Likes text must parse as a plain integer, while downloads may carry group commas:
        // "1,234" becomes 1234, which must be at least 100.
        val count = likes.text.toString().toInt()
        assertTrue(downloads.text.toString().replace(",", "").toInt() >= 100)
        assertEquals(android.view.View.GONE, view.findViewById<android.view.View>(R.id.likes_progress).visibility)

        view.findViewById<android.view.View>(R.id.likes_section).performClick()
        // The wait ends on any change from the old count; the assert then requires exactly one
        // more.
        idleUntil { likes.text.toString() != "$count" }
        assertEquals("${count + 1}", likes.text.toString())
        assertTrue(view.findViewById<CheckBox>(R.id.like_check_box).isChecked)
        // !! makes the test fail with an exception if the collection holds no info for the item's
        // landscape id.
        assertTrue(LandscapeInfoCollection.getOrNull(item.landscapeId)!!.isLiked)
    }
}
