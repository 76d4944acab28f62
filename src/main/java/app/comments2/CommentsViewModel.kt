package app.comments2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comments3.CommentsRepository
import app.state.StateResult
import common.Bundle2
import i18n.Localizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import organizer.ToastMessage
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.Task2
import state.LoadState
import state.MenuEntry

/**
 * The comments of one landscape for the card: their loading, the commenter's session, posting,
 * and the actions of a comment's menu. A position is a row of the comments list, where each
 * comment is followed by its replies.
 */
class CommentsViewModel : ViewModel() {
    private val repository = CommentsRepository()
    private var shortLandscapeId: String? = null
    private var commentHex: String? = null
    /**
     * A list that starts observing (the card's new list after a turn) is handed the comments, as a
     * LiveData observer is: on the next pass of the main thread, since the card starts observing
     * while its list lays out. CommentsFragment.onCommentsLoaded fills only an empty list.
     */
    val comments = object : LiveValue<List<CommentItem>>(emptyList()) {
        override fun observeForever(observer: (List<CommentItem>) -> Unit) {
            if (hasListener(observer)) return
            super.observeForever(observer)
            viewModelScope.launch(Dispatchers.Main) { if (hasListener(observer)) observer(value) }
        }
    }
    val state = LiveValue<LoadState?>(LoadState.DEFAULT)
    val errorMessage = LiveValue<String?>(null)
    val sending = LiveValue<Boolean?>(false)
    val isLoggedIn = LiveValue(repository.isLoggedIn)
    val loggedIn: LiveValue<Boolean> get() = isLoggedIn
    val isProgress = ObservableValue(false)
    var onEditNameRequest: ((String) -> Unit)? = null
    var onReplyRequest: ((Int, CommentItem) -> Unit)? = null

    /**
     * True once the comments have loaded: the editor takes input from then on.
     */
    val loaded = LiveValue<Boolean?>(false)
    private var onReplyStateChanged: ((LoadState) -> Unit)? = null
    private var onPostStateChanged: ((LoadState) -> Unit)? = null
    private var onSignInRequired: (() -> Unit)? = null
    private var onSignInCancelled: (() -> Unit)? = null
    private var onMessage: ((ToastMessage) -> Unit)? = null
    private var onCommentsLoaded: ((List<CommentItem>) -> Unit)? = null
    private var onCommentAdded: ((Int, CommentItem) -> Unit)? = null
    private var onReplyInserted: ((Int, CommentItem) -> Unit)? = null
    private var onShowCommentActionsPopup: ((List<MenuEntry>) -> Unit)? = null
    private var onItemClick: ((Int) -> Unit)? = null
    private var onBlockConfirm: ((Int, String) -> Unit)? = null
    private var onShadowBanConfirm: ((Int, String) -> Unit)? = null
    private var onReport: ((String, CharSequence) -> Unit)? = null
    private var pendingPost: (() -> Unit)? = null

    /**
     * Reads the landscape ("shortId") and the comment to show ("hex") and loads the comments, once.
     */
    fun initialize(args: Bundle2) {
        if (shortLandscapeId != null) return
        shortLandscapeId = args.getString("shortId")
        commentHex = args.getString("hex")
        if (repository.isLoggedIn && repository.commenter == null) {
            viewModelScope.launch(Dispatchers.IO) { repository.loadCommenter() }
        }
        load()
    }

    /**
     * The root comments newest first, or with a comment to show, the thread it belongs to.
     */
    private fun load() {
        val landscapeId = checkNotNull(shortLandscapeId)
        state.value = LoadState.PROGRESS
        val hex = commentHex
        if (hex != null) {
            viewModelScope.launch(Dispatchers.Main) {
                val result = withContext(Dispatchers.IO) { repository.requestCommentTree(landscapeId, hex) }
                onLoaded(result.items != null)
            }
            return
        }
        val task = repository.requestComments(landscapeId)
        if (task.isFinished) onLoaded(task) else task.onFinishSignal.once { onLoaded(task) }
    }

    private fun onLoaded(task: Task2) {
        onLoaded(task.isSuccess)
    }

    private fun onLoaded(ok: Boolean) {
        if (!ok) {
            errorMessage.value = Localizer.get("Error")
            state.value = LoadState.ERROR
            return
        }
        comments.value = ArrayList(repository.comments)
        state.value = LoadState.DEFAULT
        loaded.value = true
    }

    /**
     * The footer shows only after a failed load, so a click retries it.
     */
    fun onFooterClick() {
        load()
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
     * Asks for the commenter's new name, starting from the present one.
     */
    fun requestNameEdit() {
        onEditNameRequest?.invoke(repository.customName ?: repository.commenter?.name ?: "")
    }

    val isModerator: Boolean get() = repository.commentStats.isModerator

    fun setOnReplyStateChanged(callback: ((LoadState) -> Unit)?) {
        onReplyStateChanged = callback
    }

    /**
     * [callback] puts a posted comment into the list: a root comment at position 0, a reply
     * below the row of the comment it answers.
     */
    fun setOnReplyStateChanged(callback: (Int, CommentItem) -> Unit) {
        onReplyInserted = callback
    }

    /**
     * [callback] puts a reply to a comment that had none shown under it into the list, at that
     * comment's position.
     */
    fun setOnCommentAdded(callback: (Int, CommentItem) -> Unit) {
        onCommentAdded = callback
    }

    fun setOnCommentsLoaded(callback: (List<CommentItem>) -> Unit) {
        onCommentsLoaded = callback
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

    fun setOnShowCommentActionsPopup(callback: (List<MenuEntry>) -> Unit) {
        onShowCommentActionsPopup = callback
    }

    fun setOnItemClick(callback: (Int) -> Unit) {
        onItemClick = callback
    }

    fun setOnBlockConfirm(callback: (Int, String) -> Unit) {
        onBlockConfirm = callback
    }

    fun setOnShadowBanConfirm(callback: (Int, String) -> Unit) {
        onShadowBanConfirm = callback
    }

    fun setOnReport(callback: (String, CharSequence) -> Unit) {
        onReport = callback
    }

    fun postCommentOrSignIn(text: String) {
        postOrSignIn { post(text, null) { onPostStateChanged?.invoke(it) } }
    }

    fun postReplyOrSignIn(text: String, target: CommentItem) {
        postOrSignIn { post(text, target) { onReplyStateChanged?.invoke(it) } }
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
     * Sends the comment, as a reply to [target] if given; a posted comment joins the list.
     */
    private fun post(text: String, target: CommentItem?, onState: (LoadState) -> Unit) {
        val landscapeId = checkNotNull(shortLandscapeId)
        onState(LoadState.PROGRESS)
        sending.value = true
        viewModelScope.launch(Dispatchers.Main) {
            val item = withContext(Dispatchers.IO) {
                if (repository.commenter == null) repository.loadCommenter()
                repository.postComment(landscapeId, text, target?.id)
            }
            sending.value = false
            if (item == null) {
                if (!repository.isLoggedIn) {
                    isLoggedIn.value = false
                    onSignInCancelled?.invoke()
                }
                onState(LoadState.ERROR)
                onMessage?.invoke(ToastMessage(Localizer.get("Error"), false))
                return@launch
            }
            if (target == null) {
                onReplyInserted?.invoke(0, item)
            } else {
                item.parentId = target.id
                item.depth = target.depth + 1
                val position = flatten().indexOf(target)
                // A root, or a reply that had replies, heads a group of rows in the list.
                if (target.depth == 0 || target.children.size > 1) onReplyInserted?.invoke(position + 1, item)
                else onCommentAdded?.invoke(position, item)
            }
            comments.value = ArrayList(repository.comments)
            onState(LoadState.SUCCESS)
        }
    }

    /**
     * The comments in the order of the list's rows: each comment, then its replies.
     */
    private fun flatten(): List<CommentItem> {
        val list = ArrayList<CommentItem>()
        fun add(item: CommentItem) {
            list.add(item)
            item.children.forEach { add(it) }
        }
        repository.comments.forEach { add(it) }
        return list
    }

    private fun commentAt(pos: Int): CommentItem? = flatten().getOrNull(pos)

    /**
     * The replies of [comment] are loaded again from the server; [callback] gets the loading, then
     * the replies or the error.
     */
    fun loadReplies(comment: CommentItem, callback: (StateResult<*>) -> Unit) {
        val landscapeId = checkNotNull(shortLandscapeId)
        callback(StateResult.loading<Any>())
        viewModelScope.launch(Dispatchers.Main) {
            val replies = withContext(Dispatchers.IO) { repository.requestSubTree(landscapeId, comment) }
            callback(if (replies == null) StateResult.error<Any>(Localizer.get("Error")) else StateResult.success(replies))
        }
    }

    /**
     * The comment API has no votes, so a vote changes nothing.
     */
    fun onCommentShown(comment: CommentItem) {
    }

    fun replyToComment(pos: Int) {
        val item = commentAt(pos) ?: return
        onReplyRequest?.invoke(pos, item)
    }

    /**
     * The menu of a comment: reply; delete for its author; report and block for the others, and
     * for a moderator shadow ban.
     */
    fun showCommentMenu(pos: Int, comment: CommentItem) {
        val own = repository.isLoggedIn && comment.commenter.id == repository.commenter?.id
        val entries = ArrayList<MenuEntry>()
        entries.add(MenuEntry(0, Localizer.get("Reply")))
        if (own) entries.add(MenuEntry(1, Localizer.get("Delete")))
        if (!own) {
            entries.add(MenuEntry(2, Localizer.get("Report")))
            if (repository.isLoggedIn) entries.add(MenuEntry(3, Localizer.get("Block")))
            if (isModerator) entries.add(MenuEntry(4, Localizer.get("Shadow ban")))
        }
        onShowCommentActionsPopup?.invoke(entries)
    }

    /**
     * Starts deleting the comment at [pos]: the list takes it out and may still undo.
     */
    fun notifyItemClick(pos: Int) {
        onItemClick?.invoke(pos)
    }

    fun deleteComment(comment: CommentItem) {
        viewModelScope.launch(Dispatchers.Main) {
            val ok = repository.deleteComment(comment.id)
            comments.value = ArrayList(repository.comments)
            if (!ok) onMessage?.invoke(ToastMessage(Localizer.get("Error"), false))
        }
    }

    fun reportComment(pos: Int) {
        val item = commentAt(pos) ?: return
        val subject = Localizer.format("Report a comment by {0}", item.commenter.name)
        onReport?.invoke(subject, "landscape: $shortLandscapeId\ncomment: ${item.id}\n\n${item.text}")
    }

    fun confirmBlock(pos: Int) {
        val item = commentAt(pos) ?: return
        onBlockConfirm?.invoke(pos, Localizer.format("Block {0}? Their comments will be hidden from you.", item.commenter.name))
    }

    fun confirmShadowBan(pos: Int) {
        val item = commentAt(pos) ?: return
        onShadowBanConfirm?.invoke(pos, Localizer.format("Shadow-ban {0}?", item.commenter.name))
    }

    /**
     * Blocks the author of the comment at [pos]; the list is loaded again without their comments.
     */
    fun blockUser(pos: Int) {
        val item = commentAt(pos) ?: return
        viewModelScope.launch(Dispatchers.Main) {
            val ok = withContext(Dispatchers.IO) { repository.blockCommenter(item.commenter.id, item.id) }
            if (!ok) {
                onMessage?.invoke(ToastMessage(Localizer.get("Error"), false))
                return@launch
            }
            onMessage?.invoke(ToastMessage(Localizer.format("{0} is blocked", item.commenter.name), false))
            reload()
        }
    }

    /**
     * Shadow-bans the author of the comment at [pos]; the list is loaded again.
     */
    fun banUser(pos: Int) {
        val item = commentAt(pos) ?: return
        val task = repository.sendCommenterRequest(item.commenter.id)
        task.onFinishSignal.once {
            if (task.isSuccess) reload() else onMessage?.invoke(ToastMessage(Localizer.get("Error"), false))
        }
    }

    private fun reload() {
        comments.value = emptyList()
        load()
    }

    override fun onCleared() {
        repository.cancelRequests()
    }

    /**
     * A value whose observers get each change; an observer is added once.
     */
    open class LiveValue<T>(value: T) : ObservableValue<T>(value) {
        open fun observeForever(observer: (T) -> Unit) {
            if (!hasListener(observer)) add(observer)
        }

        fun removeObserver(observer: (T) -> Unit) {
            remove(observer)
        }

        fun hasObserver(observer: (T) -> Unit): Boolean = hasListener(observer)
    }
}
