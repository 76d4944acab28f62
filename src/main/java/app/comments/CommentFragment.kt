/*
 * Drives a comment input panel: it opens and closes the panel and keyboard, dims an overlay,
 * enables the send button and posts text through a CommentsViewModel. bind() has to run before any
 * other member, because the lateinit binding is set there and the view model's reply state is
 * subscribed there. showInput() records the reply target and opens the panel. Sending posts a
 * reply or a top-level comment, and reply-state changes then toggle the spinner and input, with
 * SUCCESS closing the panel. The visibilityListener gets false when the panel opens and true when
 * it closes.
 */
package app.comments

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.comments2.CommentItem
import app.comments2.CommentsViewModel
import i18n.Localizer
import state.LoadState
import viewutil.TextViewUtil
import yo.ui.view.EditTextWithBackListener

class CommentFragment : Fragment() {
    companion object {
    }

    private var viewModel: CommentsViewModel? = null
    private var commentTarget: CommentItem? = null
    private lateinit var binding: CommentBinding
    private var editing: Boolean = false
    private var visibilityListener: ((Boolean) -> Unit)? = null

    /**
     * Returning true consumes the event. While the spinner shows, the event is swallowed and
     * nothing closes. If the panel is open, it closes. Otherwise the result is false, so the
     * caller handles the event.
     */
    private fun handleBackPress(): Boolean {
        if (TextViewUtil.isVisible(binding.spinner)) {
            return true
        }
        if (binding.inputPanel.visibility == View.VISIBLE) {
            hideInput()
            return true
        }
        return false
    }

    fun hideInput() {
        // Clearing focus fires the focus listener from bind(), which may dim the overlay. The line
        // after the keyboard is hidden then sets it back to transparent.
        binding.commentInput.clearFocus()
        val imm = binding.commentInput.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.commentInput.windowToken, 0)
        binding.inputPanel.visibility = View.GONE
        binding.overlay.setBackgroundColor(Color.parseColor("#00000000"))
        editing = false
        visibilityListener?.invoke(true)
    }

    fun bind(view: ViewGroup) {
        val activity = requireActivity()
        val parentFragment = requireParentFragment()
        // Scoped to the parent fragment, so fragments under that same parent share one
        // CommentsViewModel.
        val vm = ViewModelProvider(parentFragment).get(CommentsViewModel::class.java)
        viewModel = vm
        vm?.setOnReplyStateChanged { this.handleReplyStateChanged(activity, it) }
        binding = CommentBinding(view)
        binding.commentInput.setOnFocusChangeListener { v, hasFocus ->
            var color = Color.parseColor("#00000000")
            // Dim the screen behind the input while it has focus or a post is in progress
            if (hasFocus || TextViewUtil.isVisible(binding.spinner)) {
                color = Color.parseColor("#66000000")
                // This listener is installed only while the overlay is dimmed, and nothing removes
                // it. After that, every overlay touch goes through handleBackPress().
                binding.overlay.setOnTouchListener { outerV, event ->
                    handleBackPress()
                }
            }
            binding.overlay.setBackgroundColor(color)
        }
        binding.commentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (s == null) return
                // Text made only of whitespace keeps send disabled; for example, "  " trims to
                // empty.
                binding.sendButton.isEnabled = s.trim().isNotEmpty()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        binding.commentInput.setOnEditTextImeBackListener(object : EditTextWithBackListener.EditTextImeBackListener {
            override fun onImeBack(v: EditTextWithBackListener?, text: String?): Boolean {
                // The panel closes when the keyboard's back event fires.
                hideInput()
                return false
            }
        })
        binding.sendButton.setOnClickListener { onPostComment() }
        val text = binding.commentInput.text
        // This initial check uses the untrimmed text, unlike the watcher above.
        binding.sendButton.isEnabled = text != null && text.isNotEmpty()
    }

    private fun onPostComment() {
        val rawText = binding.commentInput.text?.trim().toString()
        val vm = viewModel
        if (vm != null) {
            // With no target from showInput the text is posted as a top-level comment.
            val target = commentTarget
            // A reply goes to the CommentItem that showInput() stored.
            if (target == null) vm.postCommentOrSignIn(rawText) else vm.postReplyOrSignIn(rawText, target)
        }
    }

    override fun onDestroyView() {
        // The view model can outlive this view, so the callback is cleared here to stop it from
        // reaching a destroyed binding.
        viewModel?.setOnReplyStateChanged(null)
        visibilityListener = null
        super.onDestroyView()
    }

    private fun handleReplyStateChanged(activity: FragmentActivity, state: LoadState) {
        // PROGRESS swaps the send button for the spinner and locks the input. Any other state
        // restores them; SUCCESS also closes the panel, and ERROR shows a toast.
        val inProgress = state == LoadState.PROGRESS
        TextViewUtil.setVisible(binding.spinner, inProgress)
        TextViewUtil.setVisible(binding.sendButton, !inProgress)
        binding.commentInput.isEnabled = !inProgress
        if (state == LoadState.SUCCESS) {
            hideInput()
        }
        if (state == LoadState.ERROR) {
            Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
        }
    }

    val isOverlayVisible: Boolean
        get() = TextViewUtil.isVisible(binding.inputPanel)

    fun setVisibilityListener(l: ((Boolean) -> Unit)?) {
        visibilityListener = l
    }

    fun showInput(commentItem: CommentItem?, parentUsername: String?) {
        val context = requireContext()
        // A null commentItem means the next send posts a top-level comment.
        commentTarget = commentItem
        // Only a non-empty parentUsername shows the hint label with that name, and it shows
        // progressView along with it.
        val hasParent = !parentUsername.isNullOrEmpty()
        TextViewUtil.setVisible(binding.hintLabel, hasParent)
        TextViewUtil.setVisible(binding.progressView, hasParent)
        if (hasParent) {
            binding.hintLabel.text = parentUsername
        }
        binding.inputPanel.visibility = View.VISIBLE
        // Clearing leftover text lets the TextWatcher disable send before the user types.
        binding.commentInput.setText("")
        binding.commentInput.requestFocus()
        binding.commentInput.hint = Localizer.get("Add a comment")

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.commentInput, 1)

        editing = true
        // The listener gets false because the panel is now open.
        visibilityListener?.invoke(false)
    }

}
