package app.comments

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentsViewModel
import app.host3.Host
import app.landscape.ui.LandscapeViewItem
import calreno.CalreNoFragment
import items.CommentsAdapterItem
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import yo.app.R
import yo.host.ui.landscape.card.CalreNoActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Opens the village's card at its comments for a signed-out commenter (the local server running),
 * or with [open]'s signOut false for the commenter as they are, and reads and taps the comment rows
 * as they show.
 */
class CommentCard {
    private lateinit var controller: ActivityController<CalreNoActivity>
    lateinit var activity: FragmentActivity
        private set
    lateinit var viewModel: CommentsViewModel
        private set

    fun open(signOut: Boolean = true) {
        if (signOut) {
            YoModel.settings.remove("commenterToken")
            YoModel.settings.remove("commenter")
        }
        waitFor { Host.isLoadFinished }
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("yo.app.com.squareup.picasso")
        val item = LandscapeViewItem("native", NativeLandscapeIds.ID_LANDSCAPE_CLASSIC)
        item.showComments = true
        val intent = Intent(RuntimeEnvironment.getApplication(), CalreNoActivity::class.java)
            .putExtra("item", item.toJsonString())
            .putExtra("locationId", "#home")
            .putExtra("scrollToComments", true)
        controller = Robolectric.buildActivity(CalreNoActivity::class.java, intent).setup()
        activity = controller.get()
        val fragment = activity.supportFragmentManager.fragments.first { it is CalreNoFragment }
        viewModel = ViewModelProvider(fragment).get(CommentsViewModel::class.java)
        waitFor { viewModel.loaded.value == true }
    }

    /**
     * Turns the phone to [orientation] ("land" or "port") with the card open.
     */
    fun turn(orientation: String) {
        RuntimeEnvironment.setQualifiers("+$orientation")
        controller.configurationChange()
        idle()
    }

    private val list: RecyclerView get() = activity.findViewById(R.id.recycler_view)

    private val adapter: CommentsAdapter get() = (list.adapter as ConcatAdapter).adapters[1] as CommentsAdapter

    /**
     * The comment rows, each as its indent depth and text.
     */
    fun rows(): List<String> = (0 until adapter.itemCount).map { (adapter.getItem(it) as CommentsAdapterItem).let { row -> "${row.depth} ${row.comment.text}" } }

    /**
     * The view of the first comment row whose text is [text], scrolled onto the screen.
     */
    fun rowView(text: String): View {
        val position = (0 until adapter.itemCount).first { (adapter.getItem(it) as CommentsAdapterItem).comment.text == text }
        list.scrollToPosition(position + 1)
        waitFor { list.findViewHolderForAdapterPosition(position + 1) != null }
        return list.findViewHolderForAdapterPosition(position + 1)!!.itemView
    }

    /**
     * Taps the entry titled [title] of the popup menu that shows.
     */
    fun tapMenuEntry(title: String) {
        idle()
        val content = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val listView = findListView(content)!!
        val index = (0 until listView.adapter.count).first { listView.adapter.getItem(it).toString() == title }
        listView.performItemClick(null, index, 0)
        idle()
    }

    private fun findListView(view: View): ListView? {
        if (view is ListView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findListView(view.getChildAt(i))?.let { return it }
        return null
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Posts [text] from the card's editor (signing in when signed out) and waits for it on top.
     */
    fun post(text: String) {
        activity.findViewById<EditText>(R.id.comment_editor).setText(text)
        activity.findViewById<View>(R.id.comment_send).performClick()
        waitFor { rows().firstOrNull() == "1 $text" }
    }

    /**
     * Replies [text] to the row whose text is [to] from its Reply and waits for it to show.
     */
    fun reply(to: String, text: String) {
        rowView(to).findViewById<View>(R.id.comment_reply).performClick()
        waitFor { activity.findViewById<View>(R.id.comment_input_panel).isShown }
        activity.findViewById<EditText>(R.id.comment_input).setText(text)
        activity.findViewById<View>(R.id.comment_send_button).performClick()
        waitFor { rows().any { it.endsWith(" $text") } }
    }

    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }
}
