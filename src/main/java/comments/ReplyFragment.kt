package comments

import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.comments2.CommentItem

/**
 * The reply input under the card's list: [startReply] opens it for a comment, [close] hides it.
 */
class ReplyFragment : Fragment() {
    var onVisibilityChange: ((Boolean) -> Unit)? = null
    private lateinit var container: ViewGroup
    private var replyTo: CommentItem? = null

    fun bindReplyContainer(container: ViewGroup) {
        this.container = container
    }

    fun startReply(item: CommentItem, recipient: String) {
        replyTo = item
        container.removeAllViews()
        val input = EditText(container.context)
        input.hint = recipient
        container.addView(input)
        input.requestFocus()
        onVisibilityChange?.invoke(true)
    }

    fun isOpen(): Boolean = replyTo != null

    fun close() {
        replyTo = null
        container.removeAllViews()
        onVisibilityChange?.invoke(false)
    }
}
