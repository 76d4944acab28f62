/*
 * Drives a CommentCard through a block and an unblock, asserting on the comments view model and on
 * the recycler list of the blocked accounts screen. A comment is posted first, and the author of
 * the comment just below it is the one blocked, read from that row before its menu is opened. The
 * blocked accounts screen is built from the intent the card started, then emptied by its single
 * entry's button.
 */
package app.comments

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.app.R
import yo.host.ui.options.comments.MelraRelActivity

/**
 * A signed-in commenter blocks another from a comment's menu and no longer sees their comments;
 * the blocked accounts, opened from the commenter's menu, list them until they are unblocked.
 */
@RunWith(RobolectricTestRunner::class)
class BlockedCommentersTest {
    @get:Rule
    val local = yo.lib.mp.model.LocalServerRule()
    private val card = CommentCard()

    @Test
    fun blockFromTheMenuThenUnblockInTheList() {
        card.open()
        card.post("Hello")

        // Index 1 is the comment below the one just posted, which post() leaves on top.
        val row = card.rowView(card.viewModel.comments.value[1].text)
        val author = card.text(row, R.id.comment_author)
        row.findViewById<View>(R.id.comment_menu).performClick()
        card.tapMenuEntry("Block")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list must be non-empty as well, so an empty list in the middle of a reload does not
        // pass as "none from the author".
        card.waitFor { card.viewModel.comments.value.isNotEmpty() && card.viewModel.comments.value.none { it.commenter.name == author } }
        assertTrue(card.rows().isNotEmpty())

        card.activity.findViewById<View>(R.id.comment_avatar).performClick()
        card.tapMenuEntry("Blocked accounts")
        val intent = shadowOf(card.activity).nextStartedActivity
        assertEquals(MelraRelActivity::class.java.name, intent.component!!.className)
        // Robolectric only records the started intent, so the blocked accounts activity is built
        // from it here.
        val blocked = Robolectric.buildActivity(MelraRelActivity::class.java, intent).setup().get()
        val list = blocked.findViewById<RecyclerView>(R.id.list)
        card.waitFor { list.isShown && list.adapter!!.itemCount == 1 }
        // Idles so the first entry's view holder is bound before it is read.
        card.idle()
        val entry = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(author, card.text(entry, R.id.text))
        // The entry's button unblocks; the list then waits to be empty.
        entry.findViewById<View>(R.id.button).performClick()
        card.waitFor { list.adapter!!.itemCount == 0 }
    }
}
