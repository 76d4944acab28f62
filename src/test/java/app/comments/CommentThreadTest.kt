/*
 * Exercises commenting on the card through CommentCard, whose rows read as indent depth, a space
 * and the text. Each test opens the card signed out against the local server rule, then posts,
 * replies or deletes by tapping views and waits for the rows to change. The rows captured as
 * before are the comments the server already had: new top-level comments are expected above them,
 * and replies at depth 2 under the comment they answer. Other tests cover the login and logout
 * buttons across a reopen and across turns of the phone, a delete with and without Undo, and the
 * input panel opened with no comment.
 */
package app.comments

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import calreno.CalreNoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import java.time.Duration

/**
 * From the card, a signed-out commenter's first comment signs them in and is sent; a second
 * comment and a reply follow, shown threaded; an empty comment is not sent.
 */
@RunWith(RobolectricTestRunner::class)
class CommentThreadTest {
    @get:Rule
    val local = LocalServerRule()
    private val card = CommentCard()

    @Test
    fun signInPostAndReplyShowThreaded() {
        card.open()
        val before = card.rows()
        val editor = card.activity.findViewById<EditText>(R.id.comment_editor)
        val send = card.activity.findViewById<View>(R.id.comment_send)
        editor.setText("  ")
        send.performClick()
        card.idle()
        // A whitespace-only text is not sent: no token is stored and the rows stay as they were.
        assertFalse(YoModel.settings.contains("commenterToken"))
        assertEquals(before, card.rows())

        editor.setText("First")
        send.performClick()
        // The first real send both signs in and posts; the new comment tops the list at depth 1.
        card.waitFor { card.rows().firstOrNull() == "1 First" }
        assertTrue(card.viewModel.isLoggedIn.value)
        editor.setText("Second")
        send.performClick()
        card.waitFor { card.rows().firstOrNull() == "1 Second" }

        // Reply opens a separate input panel with its own field and send button, not the top
        // editor.
        card.rowView("First").findViewById<View>(R.id.comment_reply).performClick()
        card.waitFor { card.activity.findViewById<View>(R.id.comment_input_panel).isShown }
        assertEquals("Reply to Sam", card.text(card.activity.window.decorView, R.id.comment_hint_label))
        card.activity.findViewById<EditText>(R.id.comment_input).setText("Welcome")
        card.activity.findViewById<View>(R.id.comment_send_button).performClick()
        card.waitFor { card.rows().contains("2 Welcome") }

        // Newest top-level comment first, a reply directly under the comment it answers, then the
        // server's comments.
        assertEquals(listOf("1 Second", "1 First", "2 Welcome") + before, card.rows())
        // Sending the reply closes the panel.
        assertFalse(card.activity.findViewById<View>(R.id.comment_input_panel).isShown)
        assertEquals("Welcome", card.text(card.rowView("Welcome"), R.id.comment_text))
    }

    @Test
    fun aCardOpenedSignedInOffersLogout() {
        card.open()
        card.post("First")

        // Reopened without clearing the stored commenter, the card starts signed in.
        card.open(signOut = false)
        assertTrue(card.activity.findViewById<View>(R.id.logout).isShown)
        assertFalse(card.activity.findViewById<View>(R.id.login).isShown)
    }

    @Test
    fun aTurnedCardStillOffersLoginOrLogout() {
        card.open()
        // Each turn is a configuration change that recreates the activity; login must still show
        // before the post and logout after it.
        card.turn("land")
        assertTrue(card.activity.findViewById<View>(R.id.login).isShown)
        assertFalse(card.activity.findViewById<View>(R.id.logout).isShown)
        card.post("First")

        card.turn("port")
        assertTrue(card.activity.findViewById<View>(R.id.logout).isShown)
        assertFalse(card.activity.findViewById<View>(R.id.login).isShown)
    }

    @Test
    fun aReplyOnACardTurnedWhileScrolledDownOpensItsPanel() {
        card.open()
        card.post("First")
        card.activity.findViewById<RecyclerView>(R.id.recycler_view).scrollBy(0, 3000)
        card.turn("land")
        // After a 3000 px scroll and a turn the last top-level row is out of view; rowView scrolls
        // it back, and substring(2) drops its "1 " prefix.
        val last = card.rows().last { it.startsWith("1 ") }.substring(2)
        card.rowView(last).findViewById<View>(R.id.comment_reply).performClick()
        card.waitFor { card.activity.findViewById<View>(R.id.comment_input_panel).isShown }
    }

    @Test
    fun aReplyDeletedRightAfterItsPostLeavesTheCommentItAnswers() {
        card.open()
        val before = card.rows()
        card.post("First")
        card.rowView("First").findViewById<View>(R.id.comment_reply).performClick()
        card.waitFor { card.activity.findViewById<View>(R.id.comment_input_panel).isShown }
        card.activity.findViewById<EditText>(R.id.comment_input).setText("Welcome")
        card.activity.findViewById<View>(R.id.comment_send_button).performClick()
        card.waitFor { card.rows().contains("2 Welcome") }

        card.rowView("Welcome").findViewById<View>(R.id.comment_menu).performClick()
        card.tapMenuEntry("Delete")
        // the snackbar's Undo times out, then the delete is sent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Waits on the view model rather than the rows, until the newest comment has no children
        // left.
        card.waitFor { card.viewModel.comments.value.first().children.isEmpty() }
        assertEquals(listOf("1 First") + before, card.rows())
    }

    @Test
    fun aDeletedReplyTakenBackByUndoReturnsToItsPlace() {
        card.open()
        val before = card.rows()
        card.post("First")
        card.reply("First", "R1")
        card.reply("First", "R2")

        card.rowView("R1").findViewById<View>(R.id.comment_menu).performClick()
        card.tapMenuEntry("Delete")
        // Undo is tapped before the delete's timeout, so the reply is never sent for deletion.
        card.activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        card.idle()
        // R1 comes back above R2, where it stood before the delete.
        assertEquals(listOf("1 First", "2 R1", "2 R2") + before, card.rows())
    }

    @Test
    fun theInputPanelOpenedWithNoCommentPostsATopLevelComment() {
        card.open()
        val parent = card.activity.supportFragmentManager.fragments.first { it is CalreNoFragment }
        // The input fragment is found by its tag in the card fragment's child manager;
        // showInput(null, null) opens it with no comment to answer.
        val input = parent.childFragmentManager.findFragmentByTag("ReplyFragment") as CommentFragment
        input.showInput(null, null)
        card.activity.findViewById<EditText>(R.id.comment_input).setText("Top")
        card.activity.findViewById<View>(R.id.comment_send_button).performClick()
        // What the panel sends lands as a top-level row at depth 1, on top.
        card.waitFor { card.rows().firstOrNull() == "1 Top" }
    }
}
