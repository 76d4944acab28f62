/*
 * Opens the blocked accounts screen with networking set up and the host load finished. With no
 * commenter token stored, it must show the retry view with the message Error. After a token is
 * stored and the retry button is clicked, the retry view must hide and an empty list must show.
 * idleUntil polls a condition, idling the main looper with short sleeps between rounds, so results
 * from work off the main thread can be posted.
 */
package yo.host.ui.options.comments

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host3.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper

/**
 * Without a commenter token the blocked accounts can't be asked for; with one, Retry lists them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MelraRelActivityTest {
    @get:Rule
    val local = LocalServerRule()

    private fun idleUntil(done: () -> Boolean) {
        // It gives up after 10 000 ms without failing; the assertions that follow then report
        // whatever state was reached.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun retryWithATokenListsTheBlockedAccounts() {
        YoModelHelper.initNetworking()
        if (!Host.isLoadFinished) Host.onLoadFinished()
        val activity = Robolectric.buildActivity(MelraRelActivity::class.java).setup().get()
        val retry = activity.findViewById<View>(R.id.retry)
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // The screen is expected to reach its error state without any click.
        idleUntil { retry.visibility == View.VISIBLE }
        assertEquals("Blocked accounts", activity.title.toString())
        assertEquals("Error", activity.findViewById<TextView>(R.id.message).text.toString())

        // The token is written to settings before the click, so the retried load can read it.
        YoModel.settings.setString("commenterToken", "t1")
        activity.findViewById<Button>(R.id.button).performClick()
        idleUntil { list.visibility == View.VISIBLE }
        assertEquals(View.GONE, retry.visibility)
        // Zero items: the list is expected to be shown even when no blocked accounts come back.
        assertEquals(0, list.adapter!!.itemCount)
    }
}
