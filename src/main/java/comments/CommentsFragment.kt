package comments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentItem
import app.comments2.CommentsViewModel
import i18n.Localizer
import state.LoadState

/**
 * Loads a landscape's comments into the card's list; the view model is shared with the card.
 */
class CommentsFragment : Fragment() {
    var onLoadingStatusChange: ((LoadState) -> Unit)? = null
    var onFooterTextChange: ((String?) -> Unit)? = null
    private lateinit var viewModel: CommentsViewModel
    private lateinit var adapter: CommentsAdapter
    private val commentsObserver = { list: List<CommentItem> -> adapter.setComments(list) }
    private val statusObserver = { status: LoadState -> onStatusChanged(status) }

    fun attachToList(list: RecyclerView, adapter: CommentsAdapter) {
        this.adapter = adapter
        if (this::viewModel.isInitialized) return
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel.comments.add(commentsObserver)
        viewModel.loadingStatus.add(statusObserver)
        viewModel.load(checkNotNull(requireArguments().getString("shortId")))
    }

    private fun onStatusChanged(status: LoadState) {
        if (status == LoadState.ERROR) onFooterTextChange?.invoke(Localizer.get("Error"))
        onLoadingStatusChange?.invoke(status)
    }

    override fun onDestroy() {
        if (this::viewModel.isInitialized) {
            viewModel.comments.remove(commentsObserver)
            viewModel.loadingStatus.remove(statusObserver)
        }
        super.onDestroy()
    }

    companion object {
        fun newInstance(shortLandscapeId: String, hex: String?): CommentsFragment {
            val args = Bundle()
            args.putString("shortId", shortLandscapeId)
            if (hex != null) args.putString("hex", hex)
            val fragment = CommentsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
