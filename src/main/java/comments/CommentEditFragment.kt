package comments

import android.view.View
import androidx.fragment.app.Fragment

/**
 * The comment editor of the card; it writes into the comments header it is bound to.
 */
class CommentEditFragment : Fragment() {
    private var container: View? = null

    fun bindEditContainer(container: View) {
        this.container = container
    }
}
