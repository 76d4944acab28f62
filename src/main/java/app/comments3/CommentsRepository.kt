/*
 * Keeps a landscape's comment tree, comment stats and signed-in commenter in memory and fills them
 * from the comment server. Some calls block on the lazily made api object; others start tasks
 * whose finish handlers write results back. The settings store holds the token, the time it was
 * saved, the cached commenter JSON and the custom name, and every request reads the token from
 * there through commenterToken, so a login must finish before requests carry a real token instead
 * of "anonymous". The login task and the page download task are kept in fields so that
 * cancelRequests can stop them. Posting and deleting patch the tree in place.
 */
package app.comments3

import app.comment.ApiConfig
import app.comment.MelraRelRepository
import app.comments2.CommentItem
import logging.AppLog
import app.api.request.ApiResult
import app.api.request.Commenter
import app.api.request.CommenterRequest
import app.api.request.CommentsPage
import app.api.request.CommenterProfile
import core.DebugFlags
import core.Log
import core.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.services.CrashlyticsFacade
import startup.AppInit
import yo.lib.mp.model.YoModel

class CommentsRepository {
    /**
     * Dispatched only by the two login finish handlers, after the token and commenter have been
     * saved.
     */
    val changedEvent = MotionSignal<CommentsRepository>()
    /**
     * Running login task, or null; cleared by its finish handler or by cancelRequests. Debug
     * builds check it is null before a new login starts.
     */
    private var tokenRequest_: Task2? = null
    /**
     * Running page download from requestComments or requestCommentsPage; the moderator-status task
     * is not kept here, so cancelRequests does not reach it.
     */
    private var commentsRequest_: Task2? = null
    private val api: MelraRelRepository by lazy { createApi() }
    /**
     * Becomes true after the first successful load; pageSize uses it to tell "not loaded yet"
     * apart from "loaded with zero comments".
     */
    private var hasLoaded_: Boolean = false
    /**
     * When true, requestCommentTree builds local test items and makes no network calls.
     */
    private var useTestData = false

    /**
     * Top-level items, each holding its replies in children. Full loads replace the list, paging
     * appends to it, and postComment and deleteComment edit it in place.
     */
    var comments: MutableList<CommentItem> = ArrayList()
        private set

    var commentStats: CommentStats = CommentStats()
        private set

    /**
     * Set by loadCommenter or a successful login. When it is null, server responses do not update
     * isModerator, and postComment cannot build the new item.
     */
    var commenter: Commenter? = null
        private set

    /**
     * Requests the whole comment tree that contains the given comment.
     */
    fun requestCommentTree(landscapeId: String, commentHex: String): CommentTreeResult {
        AppLog.log("CommentsRepository", "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")
        AppInit.beforeBlockingRequest()
        val items: List<CommentItem> = if (useTestData) {
            val commentItem = createTestComment()
            commentStats.total = pageSize
            createTestReplies(commentItem)
        } else {
            // A failed lookup returns a result with null items and an error, and leaves the cached
            // list untouched.
            val idResponse = api.requestCommentLookup(commentHex) ?: return CommentTreeResult(null, RsError("Error"))
            val rootHex = idResponse.rootHex
            // The lookup reports "root" when the comment is itself top-level. For hex "abc" with
            // rootHex "root" the tree for "abc" is fetched; with rootHex "r1" the tree for "r1" is
            // fetched.
            val treeHex = if (rootHex == "root") commentHex else rootHex
            val token = commenterToken ?: "anonymous"
            val commentsResponse = api.requestComments(token, "/l/$landscapeId", treeHex)
                ?: return CommentTreeResult(null, RsError("Error"))

            // Only a signed-in commenter's response can change the moderator flag, so an anonymous
            // load keeps the earlier value.
            if (commenter != null) {
                commentStats.isModerator = commentsResponse.isModerator
            }
            commentStats.total = commentsResponse.total
            buildCommentTree(commentsResponse, commenter)
        }

        // The built tree replaces the whole cached list, and later paging appends to this new
        // list.
        comments = ArrayList(items)
        hasLoaded_ = true
        return CommentTreeResult(comments)
    }


    /**
     * Returns null with no network call when no token is stored, even if commenter JSON is cached.
     * Cached JSON is used before the network. A fetched profile is written to the cache, and a
     * failed fetch returns whatever commenter the field already held.
     */
    fun loadCommenter(): Commenter? {
        AppInit.beforeBlockingRequest()
        val token = commenterToken ?: return null
        val data = YoModel.settings.getString("commenter", null)
        if (data != null) {
            val json = JsonHelper.parseElement(data)
            commenter = Commenter.fromJson(json)
            return commenter
        } else {
            val info = api.requestCommenterInfo(token)
            if (info != null) {
                val commenterNullable = info.profile
                if (commenterNullable != null) {
                    commenter = commenterNullable
                    val json = commenterNullable.toJsonString()
                    YoModel.settings.setString("commenter", json)
                }
            }
        }
        return commenter
    }

    /**
     * Loads page 1, and the finish handler replaces the cached list. Before the first load
     * pageSize is 50, so at most 50 root items are asked for.
     */
    fun requestComments(showLandscapeId: String): Task2 {
        if (DebugFlags.isDebug) {
            check(commentsRequest_ == null)
        }
        val token = commenterToken
        val task = DownloadRootCommentsTask(token ?: "anonymous", showLandscapeId, 1, pageSize)
        task.onFinishSignal.add { e -> this.onCommentsLoaded(task, e) }
        commentsRequest_ = task
        task.start()
        return task
    }

    /**
     * Not loaded yet gives 50; loaded with total 0 gives 0; total 12 gives 12; total 300 gives 50,
     * the cap.
     */
    val pageSize: Int
        get() {
            if (commentStats.total == 0 && hasLoaded_) return 0
            if (!hasLoaded_) return 50
            return minOf(
                50,
                commentStats.total
            )
        }

    fun requestCommentsPage(shortLandscapeId: String): DownloadRootCommentsTask {
        AppInit.beforeAsyncRequest()
        if (DebugFlags.isDebug) {
            check(commentsRequest_ == null)
        }
        // The next page follows from how many items are already held. With 100 items and size 50,
        // pageIndex is 2 and page 3 is asked for; with 120 items the integer division still gives
        // page 3.
        val pageIndex = comments.size / pageSize
        val page = pageIndex + 1
        AppLog.log(
            "CommentsRepository",
            "requestCommentsWithPaging: landscape=$shortLandscapeId, page=$page, size=$pageSize"
        )
        val task = DownloadRootCommentsTask(
            commenterToken ?: "anonymous", shortLandscapeId, page, pageSize
        )
        task.onFinishSignal.add { e -> this.onPageLoaded(task, e) }
        commentsRequest_ = task
        task.start()
        return task
    }

    /**
     * Changes state only when the task produced both the raw response and the built list. The
     * built list then replaces the cache instead of being appended.
     */
    private fun onCommentsLoaded(task: DownloadRootCommentsTask, e: TaskEvent) {
        commentsRequest_ = null
        val response = task.rootComments
        val commentsTreeList = task.comments
        if (response != null && commentsTreeList != null) {
            if (commenter != null) {
                if (commentStats.isModerator != response.isModerator) {
                    commentStats.isModerator = response.isModerator
                    AppLog.log("CommentsRepository", "requestCommentsAsync: isModerator=" + response.isModerator)
                }
            }
            commentStats.total = response.total
            val list = ArrayList(commentsTreeList)
            comments = list
            hasLoaded_ = true
        }
    }

    private fun onPageLoaded(task: DownloadRootCommentsTask, e: TaskEvent) {
        commentsRequest_ = null
        if (!task.isSuccess) return
        val response = task.rootComments ?: return
        val commentsTreeList = task.comments ?: return
        // The total is updated from the response even when the duplicate check below drops the
        // page.
        commentStats.total = response.total
        // Guards against appending the same page twice. If the last item already held equals the
        // last item of the new page, the page was appended before and is ignored. The comparison
        // is made only when both lists hold items.
        if (comments.isNotEmpty() && commentsTreeList.isNotEmpty() &&
            comments[comments.size - 1] == commentsTreeList[commentsTreeList.size - 1]) {
            return
        }
        comments.addAll(commentsTreeList)
        AppLog.log(
            "CommentsRepository",
            "requestCommentsWithPaging: total cached items count=" + comments.size + " of " + commentStats.total)
    }

    /**
     * The server returns the parent's replies, and the builder hangs them under a single item,
     * which check() requires. That item's children become the parent's children in place. The
     * caller gets the one-item list, not the bare children.
     */
    fun requestSubTree(landscapeId: String, parentItem: CommentItem): List<CommentItem>? {
        AppLog.log("CommentsRepository", "requestSubTree: landscape=$landscapeId, parent=" + parentItem.id)
        AppInit.beforeBlockingRequest()
        // This request sends commenterToken, or "anonymous" when no commenter is signed in.
        val commentsResponse = api.requestComments(commenterToken ?: "anonymous", "/l/$landscapeId", parentItem.id)
            ?: return null

        val builder = CommentTreeBuilder()
        builder.commenter = commenter
        val treeList = builder.buildReplies(parentItem, commentsResponse.comments, commentsResponse.commenters)
        check(treeList.size == 1)
        val list = treeList.first().children
        parentItem.children = list
        return treeList
    }

    fun setCustomName(name: String?) {
        // A null name throws IllegalStateException before anything is saved.
        checkNotNull(name)
        AppLog.log("CommentsRepository", "setting customName $name")
        YoModel.settings.setString("customName", name)
    }

    /**
     * Exchanges a sign-in access token for a commenter token. onLoginComplete stores the result
     * and tells listeners.
     */
    fun loginWithAccessToken(accessToken: String): Task2 {
        if (DebugFlags.isDebug) {
            check(tokenRequest_ == null)
        }

        val task = SignWithGoogleTokenTask(accessToken)
        task.onFinishSignal.add { e -> this.onLoginComplete(task, e) }
        tokenRequest_ = task
        task.start()
        return task
    }

    /**
     * Same flow as loginWithAccessToken, with the Huawei ID token task and its own finish handler.
     */
    fun loginWithHuaweiId(huaweiIdToken: String): Task2 {
        if (DebugFlags.isDebug) {
            check(tokenRequest_ == null)
        }

        val task = HuaweiSignInTask(huaweiIdToken)
        task.onFinishSignal.add { e -> this.onHuaweiLoginComplete(task, e) }
        tokenRequest_ = task
        task.start()
        return task
    }

    /**
     * Removes the stored token, its time and the cached commenter JSON, and clears the moderator
     * flag; isLoggedIn is false afterwards.
     */
    fun signOut() {
        AppLog.log("CommentsRepository", "signOut")
        YoModel.settings.remove("commenterToken")
        YoModel.settings.remove("commenterTokenGmt")
        YoModel.settings.remove("commenter")
        commentStats.isModerator = false
    }

    /**
     * Depends only on whether a token key is stored, not on the commenter field.
     */
    val isLoggedIn: Boolean
        get() = YoModel.settings.contains("commenterToken")

    /**
     * Settings are written before the field and the event, so listeners that read commenterToken
     * or isLoggedIn already see the new login. A failed task changes nothing except clearing
     * tokenRequest_.
     */
    private fun onLoginComplete(task: SignWithGoogleTokenTask, e: TaskEvent) {
        tokenRequest_ = null
        if (!task.isSuccess) return
        val commenter = task.commenter
        val json = commenter.toJsonString()
        YoModel.settings.setString("commenterToken", task.commenterToken)
        YoModel.settings.setLong("commenterTokenGmt", Platform.now())
        YoModel.settings.setString("commenter", json)
        this.commenter = commenter
        changedEvent.dispatch(this)
    }

    private fun onHuaweiLoginComplete(
        task: HuaweiSignInTask,
        e: TaskEvent
    ) {
        tokenRequest_ = null
        if (!task.isSuccess) return
        val commenter = task.commenter
        val json = commenter.toJsonString()
        YoModel.settings.setString("commenterToken", task.commenterToken)
        YoModel.settings.setLong("commenterTokenGmt", Platform.now())
        YoModel.settings.setString("commenter", json)
        this.commenter = commenter
        changedEvent.dispatch(this)
    }

    /**
     * Asks for page 1 with a page size of 1, only to read isModerator from the response. The task
     * is not kept in commentsRequest_, so it can run alongside a page download.
     */
    fun requestModeratorStatus(shortLandscapeId: String): Task2 {
        AppInit.beforeAsyncRequest()
        val task = DownloadRootCommentsTask(
            commenterToken ?: "anonymous", shortLandscapeId, 1, 1
        )
        task.onFinishSignal.add { e -> this.onModeratorStatusUpdated(task, e) }
        task.start()
        return task
    }

    private fun onModeratorStatusUpdated(
        task: DownloadRootCommentsTask,
        e: TaskEvent
    ) {
        // Leaves the flag alone when the task fails, when there is no response or when the value
        // is unchanged, and logs only real changes.
        val ok = task.isSuccess
        if (!ok) return

        val response = task.rootComments ?: return
        val isModerator = response.isModerator
        if (commentStats.isModerator == isModerator) return

        AppLog.log("CommentsRepository", "updateModeratorStatus: isModerator=$isModerator")
        commentStats.isModerator = isModerator
    }

    /**
     * Sends the new name together with the current token, or "anonymous". The local custom name is
     * saved only after the server confirms, in onProfileNameUpdated.
     */
    fun updateProfileName(name: String): Task2 {
        Log.info("CommentsRepository", "updateProfileName: $name")
        AppInit.beforeAsyncRequest()
        val request = CommenterProfile()
        request.commenterToken = commenterToken ?: "anonymous"
        request.name = name
        val json = request.toJson()
        val config = ApiConfig
        val task = JsonUploadTask(config.updateNameUrl(), json)
        task.setHeaders(config.headers())
        task.onFinishSignal.add { e -> this.onProfileNameUpdated(task, name, e) }
        task.start()
        return task
    }

    val customName: String?
        get() = YoModel.settings.getString("customName", null)

    private fun createApi(): MelraRelRepository {
        return MelraRelRepository()
    }

    private fun onProfileNameUpdated(
        task: JsonUploadTask,
        name: String,
        event: TaskEvent
    ) {
        // Counts as success only when the result is a JSON object whose ApiResult reports success.
        // A failure that carries an error message is also sent to CrashlyticsFacade.
        val element = task.result
        var ok = false
        if (element != null && element is JsonObject) {
            val result = ApiResult.fromJson(element)
            if (!result.isSuccess) {
                val error = result.error
                if (error != null) {
                    val exception = Error("Error updating name: $error")
                    CrashlyticsFacade.exception(exception)
                }
            }
            ok = result.isSuccess
        }
        AppLog.log("CommentsRepository", "updateProfileName: success=$ok")
        if (ok) {
            setCustomName(name)
        }
    }

    /**
     * Starts the upload without a finish handler, so the caller reads the result from the returned
     * task. The token is passed as read and may be null.
     */
    fun sendCommenterRequest(commenterHex: String): Task2 {
        val task = JsonUploadTask(ApiConfig.commenterUrl(), CommenterRequest(commenterToken, commenterHex).toJson())
        task.start()
        return task
    }

    /**
     * Returns false when no token is stored or no response came back; otherwise it returns the
     * server's success flag.
     */
    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        AppLog.log("CommentsRepository", "blockCommenter: comment=$commentHex")
        AppInit.beforeBlockingRequest()
        val token = commenterToken ?: return false
        val response = api.blockCommenter(token, commenterHex, commentHex)
        return response?.isSuccess ?: false
    }

    suspend fun deleteComment(commentHex: String): Boolean {
        AppLog.log("CommentsRepository", "deleteComment: $commentHex")
        AppInit.beforeAsyncRequest()
        // The network call runs on the IO dispatcher. With no token the block returns null, and
        // the method then returns false.
        val response = withContext(Dispatchers.IO) {
            val token = commenterToken ?: return@withContext null
            api.deleteComment(token, commentHex)
        }

        // A top-level match is removed directly; otherwise each root's subtree is searched.
        // Breaking right after remove stops the iterator from moving on over the changed list.
        val iterator = comments.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.id == commentHex) {
                comments.remove(item)
                break
            }
            if (removeFromTree(item, commentHex)) {
                break
            }
        }

        var ok = false
        if (response != null) {
            ok = response.isSuccess
            // A failed delete is reported only when crash reporting is on and the app is not
            // running tests.
            if (!ok && DebugFlags.isCrashReportingEnabled && !DebugFlags.isTest) {
                val crashlyticsFacade = CrashlyticsFacade
                crashlyticsFacade.setString("message", response.message)
                crashlyticsFacade.setString("hex", commentHex)
                crashlyticsFacade.exception(RuntimeException("Error deleting comment"))
            }
        }
        // The total drops by one only when the server confirmed the delete.
        if (ok) {
            commentStats.total = commentStats.total - 1
        }
        return ok
    }

    /**
     * Depth-first search that stops at the first match. The parent gets a new children list
     * without the match instead of having its current list changed.
     */
    private fun removeFromTree(parent: CommentItem, hex: String): Boolean {
        for (child in parent.children) {
            if (child.id == hex) {
                val list = ArrayList(parent.children)
                list.remove(child)
                parent.children = list
                return true
            } else {
                if (child.children.isNotEmpty()) {
                    val removed = removeFromTree(child, hex)
                    if (removed) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Cancels and forgets the login and page download tasks. Their finish handlers then have
     * nothing left to clear.
     */
    fun cancelRequests() {
        val task = tokenRequest_
        if (task != null) {
            task.cancel()
            tokenRequest_ = null
        }
        val commentsTask = commentsRequest_
        if (commentsTask != null) {
            commentsTask.cancel()
            commentsRequest_ = null
        }
    }

    /**
     * Needs both a stored token and a loaded commenter, and throws IllegalStateException
     * otherwise. A failed server answer removes the stored token, so isLoggedIn turns false.
     */
    fun postComment(landscapeId: String, text: String, parentHex: String? = null): CommentItem? {
        AppLog.log("CommentsRepository", "postComment: $landscapeId")
        AppInit.beforeBlockingRequest()
        val parent = parentHex ?: "root"
        val token = commenterToken ?: throw IllegalStateException("Required value was null.")
        val commentResponse =
            api.postComment(token, "/l/$landscapeId", text, parent) ?: return null
        if (!commentResponse.isSuccess) {
            AppLog.log("CommentsRepository", "postComment: removing saved token")
            YoModel.settings.remove("commenterToken")
            return null
        } else {
            val commenterInfo = commenter ?: throw IllegalStateException("Required value was null.")
            val builder = CommentTreeBuilder()
            builder.commenter = commenterInfo
            val commentItem = builder.createFromResponse(commenterInfo, commentResponse)
            val isModerator = commentStats.isModerator
            commentItem.isModerator = isModerator
            AppLog.log("CommentsRepository", "postComment: added comment " + commentResponse.hex)
            // A reply is added under its parent found anywhere in the tree, and a missing parent
            // throws. Only a new top-level comment raises the total, and it goes in at index 0.
            if (parentHex != null) {
                val parentComment = findComment(parentHex) ?: throw IllegalStateException("Required value was null.")
                parentComment.addChild(commentItem)
            } else {
                commentStats.total = commentStats.total + 1
                comments.add(0, commentItem)
            }
            return commentItem
        }
    }

    // Test data, used instead of the server response when useTestData is set.
    private fun createTestComment(): CommentItem {
        val item = CommentItem()
        item.timestamp = System.currentTimeMillis()
        item.id = "parent 1"
        item.commenter = Commenter("Author " + item.id)
        item.state = 1
        item.text = "Message from " + item.commenter
        return item
    }

    /**
     * Returns a list holding only the parent; the replies hang under it. With pageSize 50, count
     * is 49 and the loop makes "child 1" to "child 48".
     */
    private fun createTestReplies(parent: CommentItem): List<CommentItem> {
        val list = ArrayList<CommentItem>()
        list.add(parent)
        val count = pageSize - 1
        for (i in 1 until count) {
            val child = CommentItem()
            child.timestamp = System.currentTimeMillis()
            child.id = "child $i"
            child.depth = parent.depth + 1
            child.parentId = parent.id
            child.commenter = Commenter("Author " + child.id)
            child.state = 1
            child.text = "Reply message $i"
            parent.addChild(child)
        }
        return list
    }

    /**
     * Checks each top-level item first, then searches its subtree depth-first, and returns the
     * first item whose id matches.
     */
    private fun findComment(hex: String): CommentItem? {
        for (item in comments) {
            if (hex == item.id) {
                return item
            }
            val r = findInSubtree(item, hex)
            if (r != null) {
                return r
            }
        }
        return null
    }

    private fun findInSubtree(parent: CommentItem, hex: String): CommentItem? {
        for (child in parent.children) {
            if (child.id == hex) {
                return child
            }
            if (child.children.isNotEmpty()) {
                val r = findInSubtree(child, hex)
                if (r != null) {
                    return r
                }
            }
        }
        return null
    }

    companion object {
        /**
         * Builds the nested tree from a page's flat comments and commenters. A commenter is passed
         * in when one is signed in. Item and root counts and the elapsed time are logged.
         */
        fun buildCommentTree(response: CommentsPage, commenter: Commenter?): List<CommentItem> {
            val builder = CommentTreeBuilder()
            builder.commenter = commenter
            Log.info(
                "CommentsRepository",
                "buildCommentTreeFromResponse: " + response.comments.size + " comments")
            val start = Platform.now()
            val result = builder.buildTree(
                response.comments,
                response.commenters
            )
            Log.info(
                "CommentsRepository",
                "buildCommentTreeFromResponse: " + result.size + " root items")
            val duration = Platform.now() - start
            Log.info(
                "CommentsRepository",
                "buildCommentTreeFromResponse: finished after " + duration / 1000.0f + " ms")
            return result
        }

        /**
         * Read from settings on every access, so a login or sign-out shows up at once in every
         * request that sends the token.
         */
        val commenterToken: String?
            get() = YoModel.settings.getString("commenterToken", null)

        /**
         * Holds items on success; on failure items is null and error is set.
         */
        class CommentTreeResult(val items: List<CommentItem>?, val error: RsError? = null)
    }
}
