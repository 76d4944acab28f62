/*
 * Converts flat lists of raw comments into CommentItem trees and wraps a newly posted comment as a
 * CommentItem. buildTree and buildReplies walk the list once, in order. Each item is indexed by id
 * and added to a children list keyed by its parent id. When the parent is already known, that same
 * list object becomes its children, so siblings added later still appear under it. Both methods
 * throw IllegalStateException when an entry's commenterId is missing from the commenter map, and
 * each call builds its maps afresh.
 */
package app.comments3

import androidx.core.text.HtmlCompat
import app.api.request.CommentPayload
import app.api.request.Commenter
import app.api.request.RawComment
import app.comments2.CommentItem
import app.text.toStringWithNewlines
import time.TimeUtils
import core.Platform
import logging.AppLog
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CommentTreeBuilder {
    var commenter: Commenter? = null

    /**
     * Reply depth limit for buildTree; replies deeper than this are logged and dropped. At
     * Int.MAX_VALUE every Int depth passes the check.
     */
    private var maxDepth = Int.MAX_VALUE

    /**
     * Returns the roots, plus the entry whose id equals excludeId, with their subtrees attached.
     * Linking works in any input order: for [B replying to A, root A], B first goes into a new
     * list under key A, and A then picks that list up as its children. Depth, however, is set only
     * when the parent came earlier in the list.
     */
    fun buildTree(list: List<RawComment>, commenterMap: Map<String, Commenter>, excludeId: String? = null): List<CommentItem> {
        val results = ArrayList<CommentItem>()
        val commentsById = HashMap<String, CommentItem>()
        val childrenByParentId = HashMap<String, ArrayList<CommentItem>>()
        // Created per call, so no formatter instance is shared between calls; it reads times as
        // UTC.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        for (c in list) {
            val author = commenterMap[c.commenterId]
            if (author == null) throw IllegalStateException("Commenter NOT found")
            val item = CommentItem()
            item.commenter = author
            item.text = c.text
            item.id = c.id
            item.score = c.score
            item.avatarUrl = author.avatarUrl
            // The HTML body is converted only when the plain text is empty.
            if (item.text.isEmpty() && c.html.isNotEmpty()) {
                val spanned = HtmlCompat.fromHtml(c.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                item.text = spanned.toStringWithNewlines()
            }
            commentsById[c.id] = item
            // Only these top-level items get a timestamp; replies keep their default.
            if (c.isRoot || excludeId != null && c.id == excludeId) {
                if (c.date.isNotEmpty()) {
                    // With a ParsePosition, parse returns null on bad input instead of throwing,
                    // so the current time is used then.
                    val date = format.parse(c.date, ParsePosition(0)) ?: Date(Platform.timeMillis())
                    item.timestamp = date.time
                }
                val children = childrenByParentId[c.id]
                if (children != null) item.children = children
                results.add(item)
            } else {
                item.parentId = c.parentId
                val parentId = c.parentId
                val children = childrenByParentId[parentId] ?: ArrayList<CommentItem>()
                var parent = commentsById[parentId]
                if (parent != null) {
                    item.depth = parent.depth + 1
                    // The parent takes the list only when this reply passes the depth check.
                    if (item.depth <= maxDepth) parent.children = children
                }
                if (item.depth <= maxDepth) {
                    children.add(item)
                    childrenByParentId[parentId] = children
                    val itemChildren = childrenByParentId[item.id]
                    if (itemChildren != null) item.children = itemChildren
                } else {
                    AppLog.debug("CommentTreeBuilder", "build: filtering out $item")
                }
            }
        }
        return results
    }

    /**
     * Text comes only from the HTML body and stays empty when there is none. The timestamp is the
     * local current time, not a server date.
     */
    fun createFromResponse(commenter: Commenter, response: CommentPayload): CommentItem {
        val item = CommentItem()
        item.commenter = commenter
        item.id = response.id
        item.text = ""
        if (response.html.isNotEmpty()) {
            val spanned = HtmlCompat.fromHtml(response.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            item.text = spanned.toStringWithNewlines()
        }
        val time = TimeUtils.now()
        item.timestamp = time
        return item
    }

    /**
     * Rebuilds the subtree under parent from a list that holds parent's own entry. That entry
     * keeps parent's depth and parentId so it fits back in place, and only it is returned, so a
     * list without it gives an empty result. There is no depth limit here, and an unparsable date
     * gives timestamp 0.
     */
    fun buildReplies(parent: CommentItem, list: List<RawComment>, commenterMap: Map<String, Commenter>): List<CommentItem> {
        val results = ArrayList<CommentItem>()
        val commentsById = HashMap<String, CommentItem>()
        val childrenByParentId = HashMap<String, ArrayList<CommentItem>>()
        // No locale is given, so the default locale's symbols apply.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        format.timeZone = TimeZone.getTimeZone("UTC")
        for (c in list) {
            val author = commenterMap[c.commenterId]
            if (author == null) throw IllegalStateException("Commenter NOT found")
            val reply = CommentItem()
            reply.commenter = author
            reply.text = c.text
            reply.id = c.id
            reply.score = c.score
            reply.avatarUrl = author.avatarUrl
            if (reply.text.isEmpty() && c.html.isNotEmpty()) {
                val spanned = HtmlCompat.fromHtml(c.html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                reply.text = spanned.toStringWithNewlines()
            }
            commentsById[c.id] = reply
            if (c.id == parent.id) {
                reply.depth = parent.depth
                reply.parentId = parent.parentId
                if (c.date.isNotEmpty()) {
                    val date = format.parse(c.date, ParsePosition(0))
                    reply.timestamp = date?.time ?: 0
                }
                val children = childrenByParentId[c.id]
                if (children != null) reply.children = children
                results.add(reply)
            } else {
                reply.parentId = c.parentId
                val parentId = c.parentId
                val children = childrenByParentId[parentId] ?: ArrayList<CommentItem>()
                var pp = commentsById[parentId]
                if (pp != null) {
                    reply.depth = pp.depth + 1
                    pp.children = children
                }
                children.add(reply)
                childrenByParentId[parentId] = children
                val replyChildren = childrenByParentId[reply.id]
                if (replyChildren != null) reply.children = replyChildren
            }
        }
        return results
    }
}
