// Stand-in for the comment server (a part of LocalServer): landscape threads and the comments posted to them, the local account's sign-in, commenters' blocks.
package yo.lib.mp.model.server

import commentsmodel.SignInViewModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.abs

/**
 * Keeps each landscape's thread from its first request on: a few comments and replies that follow
 * the landscape id, then what the signed-in account posts and deletes. A token is signed in once
 * the sign-in callback brings the local account's access token with it; a signed-in commenter
 * doesn't see the comments of the commenters it blocked.
 */
internal class CommentServer {
    private class Comment(val hex: String, val parentHex: String, val commenter: String, val text: String, val date: Instant)

    private val names = hashMapOf("c0" to "Anna", "c1" to "Ben", "c2" to "Chen", ACCOUNT to "Sam")
    private val threads = HashMap<String, MutableList<Comment>>()
    private val tokens = HashSet<String>()
    private val signedIn = HashMap<String, String>()
    private val blocks = HashMap<String, LinkedHashSet<String>>()
    private var posted = 0

    @Synchronized
    fun answer(path: String, query: Map<String, String>, body: () -> JsonObject): String = when (path) {
        "/api/comments" -> page(body())
        "/api/comment/subtreelist" -> subtree(body())
        "/api/comment/context" -> context(body())
        "/api/comment/new" -> post(body())
        "/api/comment/delete" -> delete(body())
        "/api/token", "/api/commenter/token" -> UUID.randomUUID().toString().replace("-", "").let {
            tokens.add(it)
            buildJsonObject { put("success", true); put("commenterToken", it) }.toString()
        }
        "/api/callback/google" -> signIn(query["token"], query["access_token"])
        "/api/callback/huawei" -> signIn(query["token"], query["id_token"])
        "/api/commenter/info", "/api/info", "/api/commenter/self" -> profile(body())
        "/api/commenter/name" -> rename(body())
        "/api/commenter/block" -> block(body())
        "/api/commenters" -> blocked(body())
        "/api/commenter/update" -> unblock(body())
        else -> failure("Unknown request")
    }

    private fun field(body: JsonObject, name: String): String = body[name]?.jsonPrimitive?.content ?: ""

    private fun failure(message: String): String = buildJsonObject { put("success", false); put("message", message) }.toString()

    private fun commenterOf(body: JsonObject): String? = signedIn[field(body, "commenterToken")]

    /**
     * The thread of a landscape ("landscape/ID" or "/l/ID"): at first the number of comments and
     * replies follows the landscape id, a comment ten hours older than the one before.
     */
    private fun thread(landscape: String): MutableList<Comment> {
        val id = landscape.substringAfterLast('/')
        return threads.getOrPut(id) {
            val seed = abs(id.hashCode())
            val start = Instant.now().truncatedTo(ChronoUnit.HOURS)
            val list = ArrayList<Comment>()
            for (i in 0 until 3 + seed % 4) {
                val root = Comment("$id~$i", "root", "c" + (seed + i) % 3, "Comment $i on $id", start.minus((i * 10).toLong(), ChronoUnit.HOURS))
                list.add(root)
                for (j in 0 until (seed + i) % 3) {
                    val reply = Comment("$id~$i~$j", root.hex, "c" + (seed + i + j + 1) % 3, "Reply $j to comment $i", root.date.plus((j + 1).toLong(), ChronoUnit.HOURS))
                    list.add(reply)
                    if (j == 1) list.add(Comment("${reply.hex}~0", reply.hex, root.commenter, "Answer to reply $j", reply.date.plus(1, ChronoUnit.HOURS)))
                }
            }
            list
        }
    }

    /**
     * The thread as [viewer] sees it: without the comments of those it blocked and the replies
     * under them; roots newest first, each reply after its parent.
     */
    private fun visible(thread: List<Comment>, viewer: String?): List<Comment> {
        val hidden = blocks[viewer] ?: emptySet<String>()
        val shown = HashSet<String>()
        val list = thread.filter { (it.parentHex == "root" || it.parentHex in shown) && it.commenter !in hidden && shown.add(it.hex) }
        return list.filter { it.parentHex == "root" }.sortedByDescending { it.date } + list.filter { it.parentHex != "root" }
    }

    private fun commentsJson(list: List<Comment>, total: Int): String = buildJsonObject {
        put("success", true)
        put("isModerator", false)
        put("total", total)
        putJsonArray("comments") {
            for (c in list) addJsonObject {
                put("commentHex", c.hex)
                put("parentHex", c.parentHex)
                put("commenterHex", c.commenter)
                put("markdown", c.text)
                put("html", html(c.text))
                put("score", 0)
                put("creationDate", c.date.truncatedTo(ChronoUnit.SECONDS).toString().removeSuffix("Z") + ".000Z")
            }
        }
        putJsonObject("commenters") {
            for (hex in list.map { it.commenter }.distinct()) putJsonObject(hex) { put("commenterHex", hex); put("name", names[hex]) }
        }
    }.toString()

    private fun html(text: String): String = "<p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p>"

    /**
     * A page of root comments of a landscape with all their replies.
     */
    private fun page(body: JsonObject): String {
        val list = visible(thread(field(body, "landscape")), commenterOf(body))
        val page = field(body, "page").toIntOrNull() ?: 1
        val perPage = field(body, "per_page").toIntOrNull() ?: 50
        val roots = list.filter { it.parentHex == "root" }.drop((page - 1) * perPage).take(perPage)
        val hexes = HashSet<String>()
        return commentsJson(list.filter { (it in roots || it.parentHex in hexes) && hexes.add(it.hex) }, list.size)
    }

    /**
     * A comment of a landscape's thread with all the replies under it.
     */
    private fun subtree(body: JsonObject): String {
        val list = visible(thread(field(body, "path")), commenterOf(body))
        val hexes = hashSetOf(field(body, "parentHex"))
        return commentsJson(list.filter { (it.hex in hexes || it.parentHex in hexes) && (hexes.add(it.hex) || true) }, list.size)
    }

    /**
     * The root comment a comment hangs under, "root" for a root comment.
     */
    private fun context(body: JsonObject): String {
        val hex = field(body, "commentHex")
        val thread = thread(hex.substringBefore('~'))
        var comment = thread.firstOrNull { it.hex == hex } ?: return failure("Comment not found")
        if (comment.parentHex == "root") return buildJsonObject { put("success", true); put("rootHex", "root") }.toString()
        while (comment.parentHex != "root") comment = thread.first { it.hex == comment.parentHex }
        return buildJsonObject { put("success", true); put("rootHex", comment.hex) }.toString()
    }

    private fun post(body: JsonObject): String {
        val commenter = commenterOf(body) ?: return failure("Not signed in")
        val path = field(body, "path")
        val thread = thread(path)
        val parentHex = field(body, "parentHex")
        if (parentHex != "root" && thread.none { it.hex == parentHex }) return failure("Parent not found")
        val comment = Comment(path.substringAfterLast('/') + "~n" + ++posted, parentHex, commenter, field(body, "markdown"), Instant.now())
        thread.add(comment)
        return buildJsonObject { put("success", true); put("commentHex", comment.hex); put("html", html(comment.text)) }.toString()
    }

    /**
     * A commenter deletes its own comment, and with it the replies under it.
     */
    private fun delete(body: JsonObject): String {
        val commenter = commenterOf(body) ?: return failure("Not signed in")
        val hex = field(body, "commentHex")
        val thread = thread(hex.substringBefore('~'))
        val comment = thread.firstOrNull { it.hex == hex } ?: return failure("Comment not found")
        if (comment.commenter != commenter) return failure("Not the comment's author")
        val removed = hashSetOf(hex)
        for (c in thread) if (c.parentHex in removed) removed.add(c.hex)
        thread.removeAll { it.hex in removed }
        return buildJsonObject { put("success", true) }.toString()
    }

    private fun signIn(token: String?, accessToken: String?): String {
        if (token == null || token !in tokens || accessToken != SignInViewModel.ACCESS_TOKEN) return failure("Sign-in refused")
        signedIn[token] = ACCOUNT
        return buildJsonObject { put("success", true) }.toString()
    }

    private fun profile(body: JsonObject): String {
        val commenter = commenterOf(body) ?: return failure("Not signed in")
        return buildJsonObject {
            put("success", true)
            putJsonObject("commenter") { put("commenterHex", commenter); put("name", names[commenter]) }
        }.toString()
    }

    private fun rename(body: JsonObject): String {
        val commenter = commenterOf(body) ?: return failure("Not signed in")
        names[commenter] = field(body, "name")
        return buildJsonObject { put("success", true) }.toString()
    }

    private fun block(body: JsonObject): String {
        val commenter = commenterOf(body) ?: return failure("Not signed in")
        val hex = field(body, "commenterHex")
        if (hex !in names || hex == commenter) return failure("Commenter not found")
        blocks.getOrPut(commenter) { LinkedHashSet() }.add(hex)
        return buildJsonObject { put("success", true) }.toString()
    }

    private fun blockedJson(commenter: String?): String = buildJsonObject {
        put("success", true)
        putJsonArray("commenters") {
            for (hex in blocks[commenter] ?: emptySet<String>()) addJsonObject { put("commenterHex", hex); put("name", names[hex]) }
        }
    }.toString()

    /**
     * The commenters the token's commenter blocked; a token not signed in has blocked none.
     */
    private fun blocked(body: JsonObject): String = blockedJson(commenterOf(body))

    /**
     * Unblocks a commenter; answers the commenters still blocked.
     */
    private fun unblock(body: JsonObject): String {
        val commenter = commenterOf(body) ?: return failure("Not signed in")
        if (blocks[commenter]?.remove(field(body, "commenterHex")) != true) return failure("Commenter is not blocked")
        return blockedJson(commenter)
    }

    companion object {
        /**
         * The local account's commenter.
         */
        private const val ACCOUNT = "local"

        val PATHS = setOf(
            "/api/comments", "/api/comment/subtreelist", "/api/comment/context", "/api/comment/new", "/api/comment/delete",
            "/api/token", "/api/commenter/token", "/api/callback/google", "/api/callback/huawei", "/api/commenter/info",
            "/api/info", "/api/commenter/self", "/api/commenter/name", "/api/commenter/block", "/api/commenters",
            "/api/commenter/update"
        )
    }
}
