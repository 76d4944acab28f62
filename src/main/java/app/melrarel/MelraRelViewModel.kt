/*
 * Backs a screen that lists commenters in one of two modes, read from the launch Bundle, and
 * changes one commenter's block state at a time. initWithArgs must run first, because it stores
 * the arguments, publishes the title and starts loading. Whole-list states go out through
 * stateEvent. Per-row updates and removals go through resultListener, with positions into items,
 * which only main-dispatcher coroutines change.
 */
package app.melrarel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.request.ApiResult
import app.api.request.CommenterRequest
import app.api.request.CommenterResponse
import app.api.request.Commenter
import app.api.request.CommentersListResponse
import app.comment.ApiConfig
import app.comment.MelraRelRepository
import app.comments.Constants
import app.comments3.CommentsRepository
import i18n.Localizer
import logging.AppLog
import app.state.ItemStateResult
import app.state.StateResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUploadTask

class MelraRelViewModel : ViewModel() {
    val titleEvent = EventDispatcher<String>("Weather App")
    val stateEvent: EventDispatcher<StateResult<*>> = EventDispatcher(StateResult.idle<Any>())
    /**
     * Receives single-row changes with the row's position in items at that moment; while it is
     * null, row events are dropped.
     */
    var resultListener: ((ItemStateResult) -> Unit)? = null

    /**
     * Set only by initWithArgs, so reading mode, refreshing or blocking before that call throws.
     */
    private lateinit var args: Bundle
    private val items = mutableListOf<CommenterItem>()

    private val sampleItems: List<CommenterItem> = listOf(
        CommenterItem().apply { name = "name 1" },
        CommenterItem().apply { name = "name 2" },
        CommenterItem().apply { name = "name 3" },
    )

    /**
     * A missing key or null arguments give MODE_BLOCKED. Only the exact value MODE_BANNED switches
     * the request paths. Any other string still gets the shadow-banned title but uses the
     * blocked-mode requests.
     */
    val mode: String
        get() = args.getString(MODE_KEY, MODE_BLOCKED)

    override fun onCleared() {
        this.stateEvent.dispose()
    }

    fun initWithArgs(args: Bundle?) {
        // A null Bundle becomes an empty one, so mode falls back to MODE_BLOCKED.
        this.args = args ?: Bundle()
        titleEvent.dispatch(if (mode == MODE_BLOCKED) Localizer.translate("Blocked accounts") else Localizer.translate("Shadow-banned accounts"))
        loadCommenters()
    }

    fun refresh() {
        loadCommenters()
    }

    fun blockCommenterAt(index: Int) {
        // The index is captured once; later updates and the removal look the item up again, since
        // other removals or a refresh may have shifted or replaced the rows meanwhile.
        val item = items[index]
        // items[index] throws for an out-of-range index before anything is launched. The mark set
        // here is cleared and re-reported on every failure path below.
        item.selected = true
        resultListener?.invoke(ItemStateResult.updated(index, item))
        // An exception thrown by the request also clears the mark, so a crash does not leave the
        // row marked.
        val handler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            item.selected = false
            notifyItemUpdated(item)
        }
        viewModelScope.launch(Dispatchers.Main + handler) {
            val token = CommentsRepository.commenterToken
            if (token.isNullOrEmpty()) {
                AppLog.log("MelraRelViewModel", "loadCommenters: no commenter token")
                item.selected = false
                notifyItemUpdated(item)
                return@launch
            }

            val result = updateBlockState(token, item)
            // A null result (a failed upload or a reply that is not a JSON object) or an
            // unsuccessful one keeps the row and only clears its mark.
            if (result == null || !result.isSuccess) {
                item.selected = false
                notifyItemUpdated(item)
                return@launch
            }
            val current = items.indexOfFirst { it === item }
            // If a refresh has replaced the list meanwhile, the item is gone and nothing is
            // reported.
            if (current < 0) return@launch
            items.removeAt(current)
            resultListener?.invoke(ItemStateResult.removed(current, item))
        }
    }

    /**
     * Publishes loading, then either an error state or success with the rebuilt list. Exceptions
     * from the fetch also end in the error state through the handler.
     */
    private fun loadCommenters() {
        val handler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            stateEvent.dispatch(StateResult.error<Any>(Localizer.translate("Error")))
        }
        viewModelScope.launch(Dispatchers.Main + handler) {
            stateEvent.dispatch(StateResult.loading<Any>())
            val token = CommentsRepository.commenterToken
            if (token.isNullOrEmpty()) {
                AppLog.log("MelraRelViewModel", "loadCommenters: no commenter token")
                stateEvent.dispatch(StateResult.error<Any>(Localizer.translate("Error")))
                return@launch
            }

            val result = fetchCommenter(token)
            if (result == null || !result.isSuccess) {
                AppLog.log("MelraRelViewModel", "loadCommenters: error")
                stateEvent.dispatch(StateResult.error<Any>(Localizer.translate("Error")))
                return@launch
            }

            // The list is cleared only after a successful fetch, so on any error the previous rows
            // stay in items.
            items.clear()
            // The response type depends on the path fetchCommenter took; any other ApiResult type
            // yields an empty list.
            val commenters = when (result) {
                is CommentersListResponse -> result.commenters()
                is CommenterResponse -> result.commenters()
                else -> emptyList<Commenter>()
            }
            for (commenter in commenters) {
                val item = CommenterItem()
                item.name = commenter.name
                item.id = commenter.id
                items.add(item)
            }
            stateEvent.dispatch(StateResult.success(items))
        }
    }

    /**
     * The upload task is used only when Constants.debug is set and mode is MODE_BANNED; every
     * other case calls MelraRelRepository on the IO dispatcher. Returns null when the task fails
     * or its result is not a JSON object.
     */
    private suspend fun fetchCommenter(token: String): ApiResult? {
        if (Constants.debug && (mode == MODE_BANNED)) {
            // Run the upload task and suspend until its finish signal fires
            val taskFinishChannel = Channel<Unit>(0)
            val request = CommenterRequest(token)
            val task = JsonUploadTask(ApiConfig.commentersUrl(), request.toJson())
            task.onFinishSignal.addListener {
                taskFinishChannel.trySend(Unit)
            }
            task.start()
            taskFinishChannel.receive()
            if (!task.isSuccess) {
                return null
            }
            val result = task.result
            return (result as? JsonObject)?.let { CommenterResponse.fromJson(it) }
        } else {
            return withContext(Dispatchers.IO) { MelraRelRepository().fetchCommenters(token) }
        }
    }

    /**
     * Unlike fetchCommenter, this switches on mode alone, with no debug flag. MODE_BANNED posts
     * the token and item id through the upload task and parses the reply as a commenter list.
     */
    private suspend fun updateBlockState(token: String, item: CommenterItem): ApiResult? {
        if (mode != MODE_BANNED) {
            val repository = MelraRelRepository()
            return withContext(Dispatchers.IO) { repository.updateCommenter(token, item.id) }
        } else {
            // Run the upload task and suspend until its finish signal fires
            val taskFinishChannel = Channel<Unit>(0)
            val request = CommenterRequest(token, item.id)
            val task = JsonUploadTask(ApiConfig.commenterUpdateUrl(), request.toJson())
            task.onFinishSignal.addListener {
                taskFinishChannel.trySend(Unit)
            }
            task.start()
            taskFinishChannel.receive()
            if (!task.isSuccess) {
                return null
            }
            val json = task.result
            return (json as? JsonObject)?.let { CommentersListResponse.fromJson(it) }
        }
    }

    /**
     * Looks the item up by identity; if it was removed or the list was rebuilt, no event is sent.
     */
    private fun notifyItemUpdated(item: CommenterItem) {
        val current = items.indexOfFirst { it === item }
        if (current >= 0) resultListener?.invoke(ItemStateResult.updated(current, item))
    }

    companion object {
        const val MODE_KEY: String = "mode"
        const val MODE_BLOCKED: String = "blocked"
        const val MODE_BANNED: String = "banned"
    }
}
