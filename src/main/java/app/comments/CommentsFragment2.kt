/*
 * Runs a comment editor bar made of an avatar with an account menu, a text field and a send
 * button. The send button is enabled only while editing is allowed and the trimmed text is
 * non-empty. onCreate gets a comments view model scoped to the parent fragment and a sign-in view
 * model scoped to the activity. onViewCreated, reached through bindEditContainer, then registers
 * callbacks in both so each can drive the other through this fragment: the comments model asks for
 * sign-in or sign-out, and the sign-in model hands back a token and its busy state. Posted
 * comments go through postCommentOrSignIn, and the post state reported back locks, unlocks or
 * clears the editor.
 */
package app.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import app.comments2.CommentsViewModel
import app.melrarel.MelraRelViewModel
import commentsmodel.SignInViewModel
import app.resources2.ViewIds
import app.text.StringUtils
import app.ui2.ViewAnimator
import toast.ToastDurations
import organizer.ToastMessage
import state.LoadState
import i18n.Localizer
import images.ImageLoader
import yo.host.ui.options.comments.MelraRelActivity

class CommentsFragment2 : Fragment() {
    private var editorEnabled = true
    private lateinit var avatarView: ImageView
    private lateinit var send: View
    private lateinit var viewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var editor: EditText
    private lateinit var rootView: View
    /**
     * Kept in a field so onDestroyView can pass the same instance to removeObserver; a new lambda
     * there would not match the registered one.
     */
    private val enabledObserver: (Boolean?) -> Unit = { onEnabledChanged(it) }

    private fun hideKeyboard() {
        val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    /**
     * This is not the Fragment lifecycle override, because it takes no Bundle. It needs onCreate
     * to have set both view models first.
     */
    fun onViewCreated(view: View) {
        rootView = view
        avatarView = view.findViewById(ViewIds.avatar)
        avatarView.setOnClickListener { showAccountMenu(it) }
        // With no activity, the method stops here, before any view-model callback, the send button
        // or the editor is wired.
        val activity: FragmentActivity = getActivity() ?: return
        signInViewModel.setImageLoader(ImageLoader.get().create(activity))
        signInViewModel.setToastListener { message: String?, duration: Int ->
            showToast(
                activity,
                message!!, duration
            )
        }
        // The listener reports a busy flag, so onBusyChanged inverts it: true disables the editor.
        signInViewModel.setEnabledListener { isEnabled: Boolean? -> onBusyChanged(isEnabled) }
        signInViewModel.setTextListener { token: String? -> onSignInSucceeded(token) }
        signInViewModel.setOnRequestSignIn { onSignInRequested() }
        signInViewModel.setIntentLauncher { intent: Intent?, requestCode: Int? ->
            startIntentForResult(
                intent!!, requestCode!!
            )
        }
        viewModel.setOnSignInRequired { onSignInClicked() }
        viewModel.setOnSignInCancelled { onSignOutClicked() }
        viewModel.setOnMessage { state: ToastMessage -> showStateToast(activity, state) }
        viewModel.setOnPostStateChanged { status: LoadState -> onStatusChanged(status) }
        // observeForever is not tied to the view lifecycle, so this registration lasts until
        // onDestroyView removes it.
        viewModel.loaded.observeForever(enabledObserver)
        send = rootView.findViewById(ViewIds.send)
        send.setOnClickListener { onSendClick(it) }
        send.isEnabled = false
        editor = rootView.findViewById(ViewIds.editor)
        editor.hint = Localizer.get("Add a comment")
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (sequence == null) {
                    return
                }
                // Runs on every edit, including the clear() in onStatusChanged, so send is enabled
                // only while StringUtils.trim leaves some text.
                val textLength = StringUtils.trim(sequence).length
                val trimmed: Boolean = textLength > 0
                send.isEnabled = trimmed
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    private fun onStatusChanged(status: LoadState) {
        when (status) {
            // While a post is in progress the editor is locked. On error it is unlocked with the
            // text kept, so the same comment can be sent again.
            LoadState.PROGRESS -> editor.isEnabled = false
            LoadState.ERROR -> editor.isEnabled = true
            else -> {
                editor.isEnabled = true
                // Any other state unlocks, empties and unfocuses the editor; emptying it also
                // makes the text watcher disable send.
                editor.text.clear()
                editor.clearFocus()
            }
        }
    }

    /**
     * The commenter's menu: the name, the blocked accounts and, for a moderator, the shadow-banned ones.
     */
    private fun showAccountMenu(view: View) {
        // Item ids 0 to 2 are matched in onAccountMenuItemClick; id 2 exists only for moderators.
        val popup = PopupMenu(requireActivity(), view)
        popup.menu.add(Menu.NONE, 0, 0, Localizer.get("Change name"))
        popup.menu.add(Menu.NONE, 1, 1, Localizer.get("Blocked accounts"))
        if (viewModel.isModerator) popup.menu.add(Menu.NONE, 2, 2, Localizer.get("Shadow-banned accounts"))
        popup.setOnMenuItemClickListener { onAccountMenuItemClick(it.itemId) }
        popup.show()
    }

    private fun onAccountMenuItemClick(id: Int): Boolean {
        when (id) {
            0 -> viewModel.requestNameEdit()
            1 -> openCommenters(MelraRelViewModel.MODE_BLOCKED)
            2 -> openCommenters(MelraRelViewModel.MODE_BANNED)
        }
        // The click is always reported as handled, even for an id that matches no case.
        return true
    }

    private fun openCommenters(mode: String) {
        startActivity(Intent(requireActivity(), MelraRelActivity::class.java).putExtra(MelraRelViewModel.MODE_KEY, mode))
    }

    private fun onSendClick(view: View) {
        checkAndSubmit()
    }

    private fun showToast(activity: FragmentActivity, message: String, duration: Int) {
        Toast.makeText(activity, message, duration).show()
    }

    private fun onBusyChanged(isEnabled: Boolean?) {
        // The !! throws if the listener passes null, unlike onEnabledChanged, which ignores null.
        val value: Boolean = !isEnabled!!
        setEditorEnabled(value)
    }

    private fun onSignInSucceeded(token: String?) {
        // A null token is dropped, and the comments view model is not told.
        token?.let {
            viewModel.onSignInSuccess(it)
        }
    }

    private fun onSignInRequested() {
        viewModel.signOut()
    }

    private fun startIntentForResult(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
    }

    private fun onSignInClicked() {
        signInViewModel.signIn()
    }

    private fun onSignOutClicked() {
        signInViewModel.signOutAccount()
    }

    private fun showStateToast(activity: FragmentActivity, state: ToastMessage) {
        Toast.makeText(activity, state.text, ToastDurations.get(state.isLong))
            .show()
    }

    private fun onEnabledChanged(isEnabled: Boolean?) {
        if (isEnabled == null) {
            return
        }
        val value = isEnabled
        setEditorEnabled(value)
    }

    private fun checkAndSubmit() {
        val view = editor
        if (view.visibility == View.GONE) {
            // The editor is revealed first; submitting happens on a later click
            val animator = ViewAnimator(view)
            // Send stays disabled from the start of the fade until its end event, which also
            // focuses the editor and shows the keyboard.
            animator.showStartEvent.observe {
                onValidationStarted(it)
            }
            animator.animationEndEvent.observe {
                onValidationFinished(it)
            }
            animator.fadeIn()
            return
        }
        submitComment()
    }

    private fun onValidationStarted(value: Any?) {
        send.isEnabled = false
    }

    private fun onValidationFinished(value: Any?) {
        val view = send
        // Send is enabled here whatever the text holds; the emptiness check in submitComment keeps
        // a blank editor from posting.
        view.isEnabled = true
        requestEditorFocus()
    }

    private fun submitComment() {
        val text = StringUtils.trim(editor.text).toString()
        // Blank input does nothing. Otherwise the keyboard is hidden before the view model either
        // posts the comment or starts sign-in.
        if (text.isNotEmpty()) {
            hideKeyboard()
            viewModel.postCommentOrSignIn(text)
        }
    }

    private fun requestEditorFocus() {
        editor.requestFocus()
        showKeyboard()
        // The keyboard's send action is wired only here, so it starts working once a reveal
        // animation has ended.
        editor.setOnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
    }

    private fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitComment()
        }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs after a send.
        return false
    }

    private fun showKeyboard() {
        val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(editor, 0)
    }

    fun setEditorEnabled(enabled: Boolean) {
        // Send needs both conditions: enabled=false disables the editor and send; enabled=true
        // with empty text enables only the editor.
        var value = false
        if (enabled) {
            val textLength = StringUtils.trim(editor.text).length
            value = textLength > 0
        }
        val value2 = value
        send.isEnabled = value2
        editor.isEnabled = enabled
        editorEnabled = enabled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in view model sees the result first; only results it reports as unhandled reach
        // the superclass.
        if (!signInViewModel.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity: FragmentActivity = requireActivity()
        // Scoped to the parent fragment, so this model is shared with it; requireParentFragment
        // throws when there is no parent fragment.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(
            CommentsViewModel::class.java
        )
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
    }

    override fun onDestroyView() {
        // Both the sign-in model and the forever observer are released here, or the observer would
        // keep calling into this fragment after its view is gone.
        signInViewModel.dispose()
        viewModel.loaded.removeObserver(enabledObserver)
        super.onDestroyView()
    }

    companion object

    /**
     * Binds the editor bar inside the card's comments header.
     */
    fun bindEditContainer(container: View) {
        // The container must hold the views looked up by ViewIds.avatar, ViewIds.send and
        // ViewIds.editor.
        onViewCreated(container)
    }
}
