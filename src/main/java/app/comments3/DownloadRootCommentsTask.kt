/*
 * Fetches one page of root comments for a landscape and builds them into a comment tree, running
 * each step as a child of this Task3. doInit checks the paging arguments, then posts a JSON query.
 * When that child finishes, the response is parsed into rootComments, and if it holds any comments
 * a CommentTreeTask child turns it into the comments list. A failed download leaves both fields
 * unchanged, an empty page leaves comments null, and a response that is not a JSON object ends the
 * task with an error.
 */
package app.comments3

import app.api.request.CommentsPage
import app.api.request.Commenter
import app.api.request.PagedQuery
import app.comment.ApiConfig
import app.comments2.CommentItem
import core.DebugFlags
import core.Log
import app.services.CrashlyticsFacade
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task3
import startup.AppInit

class DownloadRootCommentsTask(private val commenterToken: String, private val shortLandscapeId: String, private val pageNumber: Int, private val pageSize: Int) : Task3() {
    private val sortOrder = "newest"
    var rootComments: CommentsPage? = null
        private set

    var commenter: Commenter? = null
        private set

    /**
     * Child task that builds the tree through CommentsRepository, passing along the owning task's
     * commenter.
     */
    class CommentTreeTask(private val commentsPage: CommentsPage, private val downloadTask: DownloadRootCommentsTask) : FunctionTask() {
        /**
         * Being lateinit, this throws if read before doRun has set it; onTreeBuilt reads it only
         * after checking isSuccess.
         */
        private lateinit var result: List<CommentItem>

        override fun doRun() {
            this.result = CommentsRepository.buildCommentTree(commentsPage, downloadTask.commenter)
        }

        override fun getResult(): List<CommentItem> {
            return this.result
        }
    }

    var comments: List<CommentItem>? = null
        private set

    private fun buildCommentTree(commentsPage: CommentsPage) {
        Log.debug("DownloadRootCommentsTask", "buildCommentTree: ...")
        val task = CommentTreeTask(commentsPage, this)
        // The listener is attached before add, so it is already in place when the child finishes.
        task.onFinishSignal.once { onTreeBuilt(task, this) }
        add(task)
    }

    private fun onTreeBuilt(task: CommentTreeTask, downloadTask: DownloadRootCommentsTask) {
        if (task.isSuccess) {
            Log.debug("DownloadRootCommentsTask", "buildCommentTree: root comment count ${task.getResult().size}")
            downloadTask.comments = task.getResult()
        }
    }

    private fun downloadRootComments() {
        Log.debug("DownloadRootCommentsTask", "downloadRootComments: ...")

        val query = PagedQuery()
        query.commenterToken = commenterToken
        query.landscape = ApiConfig.landscapeQuery(shortLandscapeId)
        query.page = pageNumber
        query.perPage = pageSize
        query.sort = sortOrder

        val json = query.toJson()
        val task = JsonUploadTask(ApiConfig.commentsUrl(), json)
        task.setHeaders(ApiConfig.headers())

        task.onFinishSignal.once { onCommentsDownloaded(task) }
        add(task)
    }

    private fun onCommentsDownloaded(task: JsonUploadTask) {
        handleRootCommentsResult(task)
    }

    private fun handleRootCommentsResult(task: JsonUploadTask) {
        Log.debug("DownloadRootCommentsTask", "handleDownloadRootComments")
        val success = task.isSuccess
        Log.info("DownloadRootCommentsTask", "handleDownloadCommenterInfoResult: $success")
        if (!success) return
        val result = task.result
        if (result is JsonObject) {
            rootComments = CommentsPage.fromJson(result)
            // An empty page finishes without building a tree, leaving comments null.
            if (rootComments!!.comments.isEmpty()) return
            buildCommentTree(rootComments!!)
        } else {
            errorFinish(RsError("error", "Error getting comments"))
        }
    }

    override fun doInit() {
        super.doInit()
        AppInit.ensureInitialized()
        Log.debug("DownloadRootCommentsTask", "doInit: lid=$shortLandscapeId")
        // In debug builds a negative value aborts with an exception. Otherwise it is only
        // reported, and the request is still sent with that value.
        if (pageNumber < 0) {
            val message = "Negative page number - $pageNumber"
            if (DebugFlags.isDebug) throw IllegalStateException(message)
            CrashlyticsFacade.report(IllegalArgumentException(message))
        }
        if (pageSize < 0) {
            val message = "Negative page size - $pageSize"
            if (DebugFlags.isDebug) throw IllegalStateException(message)
            CrashlyticsFacade.report(IllegalArgumentException(message))
        }
        downloadRootComments()
    }
}
