package app.comments2

import androidx.lifecycle.ViewModel
import app.comments3.CommentsRepository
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
}
