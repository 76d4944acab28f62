/*
 * Sends the comment server's requests as blocking JSON POSTs and wraps each answer in a response
 * type. Each public method turns its arguments into string fields and hands them to post with a
 * path under ApiConfig.apiUrl. It then wraps the object that comes back. post gives null on a
 * network error, a non-success status or a body that is not a JSON object, and each caller passes
 * that null on. execute holds the calling thread until the answer arrives.
 */
package app.comment

import app.api.request.ApiResult
import app.api.request.CommentPayload
import app.api.request.CommenterInfoResponse
import app.api.request.CommenterResponse
import app.api.request.CommentersListResponse
import app.api.request.CommentsPage
import app.download.HttpClientHolder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.YoModel

/**
 * Blocking requests of the comment server ([CommentApi]'s paths); null when the server can't be
 * reached or doesn't answer a JSON object.
 */
class MelraRelRepository {
    class CommentContext(json: JsonObject) : ApiResult(json) {
        /**
         * A missing rootHex falls back to "root".
         */
        val rootHex: String = JsonHelper.getString(json, "rootHex") ?: "root"
    }

    private fun post(path: String, fields: Map<String, String>): JsonObject? {
        // Each field becomes a JSON string, so commentHex "ab" is sent as {"commentHex":"ab"}.
        val body = JsonHelper.stringify(JsonObject(fields.mapValues { JsonPrimitive(it.value) as JsonElement }))
        val request = Request.Builder().url(ApiConfig.apiUrl(path))
            .header("Origin", "http://landscape." + YoModel.rootDomain)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            // use closes the response on every path, including the early return on a failing
            // status.
            HttpClientHolder.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // A body that parses to an array or a primitive gives null through the safe cast.
                JsonHelper.parseElement(response.body!!.string()) as? JsonObject
            }
        } catch (e: Exception) {
            // Any exception, from connecting to reading the body, is reported as null, the same as
            // a failed status.
            null
        }
    }

    fun requestCommentLookup(commentHex: String): CommentContext? {
        // Only this request also drops an answer whose isSuccess is false; the others return the
        // wrapped object either way, so their callers must check it.
        return post("comment/context", mapOf("commentHex" to commentHex))?.let { CommentContext(it) }?.takeIf { it.isSuccess }
    }

    fun requestComments(commenterToken: String, path: String, parentHex: String): CommentsPage? {
        return post("comment/subtreelist", mapOf("commenterToken" to commenterToken, "path" to path, "parentHex" to parentHex))?.let { CommentsPage(it) }
    }

    fun requestCommenterInfo(commenterToken: String): CommenterInfoResponse? {
        return post("commenter/self", mapOf("commenterToken" to commenterToken))?.let { CommenterInfoResponse(it) }
    }

    fun blockCommenter(commenterToken: String, commenterHex: String, commentHex: String): ApiResult? {
        return post("commenter/block", mapOf("commenterToken" to commenterToken, "commenterHex" to commenterHex, "commentHex" to commentHex))?.let { ApiResult(it) }
    }

    fun deleteComment(commenterToken: String, commentHex: String): ApiResult? {
        return post("comment/delete", mapOf("commenterToken" to commenterToken, "commentHex" to commentHex))?.let { ApiResult(it) }
    }

    fun postComment(commenterToken: String, path: String, markdown: String, parentHex: String): CommentPayload? {
        return post("comment/new", mapOf("commenterToken" to commenterToken, "path" to path, "markdown" to markdown, "parentHex" to parentHex))?.let { CommentPayload(it) }
    }

    fun fetchCommenters(commenterToken: String): CommenterResponse? {
        return post("commenters", mapOf("commenterToken" to commenterToken))?.let { CommenterResponse(it) }
    }

    fun updateCommenter(commenterToken: String, commenterHex: String): CommentersListResponse? {
        return post("commenter/update", mapOf("commenterToken" to commenterToken, "commenterHex" to commenterHex))?.let { CommentersListResponse(it) }
    }
}
