package app.comments2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comments3.CommentsRepository
import i18n.Localizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import organizer.ToastMessage
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.Task2
import state.LoadState

/**
 * The comments of one landscape for the card: their loading and the commenter's session.
 */
class CommentsViewModel : ViewModel() {
    private val repository = CommentsRepository()
    private var shortLandscapeId: String? = null
    val comments = ObservableValue<List<CommentItem>>(emptyList())
    val loadingStatus = ObservableValue(LoadState.DEFAULT)
    val isLoggedIn = ObservableValue(repository.isLoggedIn)
    val isProgress = ObservableValue(false)
    var onEditNameRequest: ((String) -> Unit)? = null
    var onReplyRequest: ((Int, CommentItem) -> Unit)? = null

    fun load(shortLandscapeId: String) {
        this.shortLandscapeId = shortLandscapeId
        loadingStatus.value = LoadState.PROGRESS
        val task = repository.requestComments(shortLandscapeId)
        if (task.isFinished) onLoaded(task) else task.onFinishSignal.once { onLoaded(task) }
    }

    private fun onLoaded(task: Task2) {
        if (!task.isSuccess) {
            loadingStatus.value = LoadState.ERROR
            return
        }
        comments.value = ArrayList(repository.comments)
        loadingStatus.value = LoadState.DEFAULT
        loaded.value = true
    }

    /**
     * The footer shows only after a failed load, so a click retries it.
     */
    fun onFooterClick() {
        load(checkNotNull(shortLandscapeId))
    }

    fun logout() {
        repository.signOut()
        isLoggedIn.value = false
    }

    fun setName(name: String) {
        isProgress.value = true
        val task = repository.updateProfileName(name)
        if (task.isFinished) isProgress.value = false else task.onFinishSignal.once { isProgress.value = false }
    }

    fun onNameDialogCancel() {
        isProgress.value = false
    }

    /**
     * True once the comments have loaded: the editor takes input from then on.
     */
    val loaded = Flag()
    private var onReplyStateChanged: ((LoadState) -> Unit)? = null
    private var onPostStateChanged: ((LoadState) -> Unit)? = null
    private var onSignInRequired: (() -> Unit)? = null
    private var onSignInCancelled: (() -> Unit)? = null
    private var onMessage: ((ToastMessage) -> Unit)? = null
    private var pendingPost: (() -> Unit)? = null

    fun setOnReplyStateChanged(callback: ((LoadState) -> Unit)?) {
        onReplyStateChanged = callback
    }

    fun setOnPostStateChanged(callback: (LoadState) -> Unit) {
        onPostStateChanged = callback
    }

    fun setOnSignInRequired(callback: () -> Unit) {
        onSignInRequired = callback
    }

    fun setOnSignInCancelled(callback: () -> Unit) {
        onSignInCancelled = callback
    }

    fun setOnMessage(callback: (ToastMessage) -> Unit) {
        onMessage = callback
    }

    fun postCommentOrSignIn(text: String) {
        postOrSignIn { post(text, null) { onPostStateChanged?.invoke(it) } }
    }

    fun postReplyOrSignIn(text: String, target: CommentItem) {
        postOrSignIn { post(text, target.id) { onReplyStateChanged?.invoke(it) } }
    }

    /**
     * The commenter signed in with [token]: the post that waited for it is sent.
     */
    fun onSignInSuccess(token: String) {
        val task = repository.loginWithAccessToken(token)
        task.onFinishSignal.once {
            isLoggedIn.value = repository.isLoggedIn
            val post = pendingPost
            pendingPost = null
            if (repository.isLoggedIn) post?.invoke()
        }
    }

    fun signOut() {
        logout()
    }

    private fun postOrSignIn(post: () -> Unit) {
        if (repository.isLoggedIn) {
            post()
            return
        }
        pendingPost = post
        onSignInRequired?.invoke()
    }

    /**
     * Sends the comment, under the comment [parentHex] if given; a posted comment joins the list.
     */
    private fun post(text: String, parentHex: String?, onState: (LoadState) -> Unit) {
        val landscapeId = checkNotNull(shortLandscapeId)
        onState(LoadState.PROGRESS)
        viewModelScope.launch(Dispatchers.Main) {
            val item = withContext(Dispatchers.IO) {
                if (repository.commenter == null) repository.loadCommenter()
                repository.postComment(landscapeId, text, parentHex)
            }
            if (item == null) {
                if (!repository.isLoggedIn) {
                    isLoggedIn.value = false
                    onSignInCancelled?.invoke()
                }
                onState(LoadState.ERROR)
                onMessage?.invoke(ToastMessage(Localizer.get("Error"), false))
                return@launch
            }
            comments.value = ArrayList(repository.comments)
            onState(LoadState.SUCCESS)
        }
    }

    /**
     * A yes/no value; its observers get each change.
     */
    class Flag : ObservableValue<Boolean?>(false) {
        fun observeForever(observer: (Boolean?) -> Unit) {
            add(observer)
        }

        fun removeObserver(observer: (Boolean?) -> Unit) {
            remove(observer)
        }
    }
}
