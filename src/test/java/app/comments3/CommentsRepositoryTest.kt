/*
 * Checks CommentsRepository against the local server rule. finish() polls a Task2 for up to 10 s,
 * idling the main looper every 5 ms, and fails the test if the task has not finished by then.
 * Tests then read the repository's comment tree, its stats or its login state. One test calls
 * requestCommentTree on a background thread and joins it, and another switches the default time
 * zone and restores it in finally.
 */
package app.comments3

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import yo.lib.mp.model.LocalServerRule
import java.util.TimeZone
import kotlin.concurrent.thread

/**
 * The comments of a landscape come from the comment server as a tree; a sign-in with another
 * than the local account is refused.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsRepositoryTest {
    @get:Rule
    val local = LocalServerRule()

    private fun finish(task: Task2) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isFinished)
    }

    @Test
    fun landscapeCommentsLoadAsATree() {
        val repository = CommentsRepository()
        val task = repository.requestComments("l123")
        finish(task)
        assertTrue(task.isSuccess)
        val roots = repository.comments
        assertTrue(roots.size >= 3)
        // Every root has a null parentId.
        assertEquals(listOf("root"), roots.map { it.parentId ?: "root" }.distinct())
        // Roots are ordered strictly newest first.
        assertTrue(roots.zipWithNext().all { (a, b) -> a.timestamp > b.timestamp })
        // The first grandchild, two levels below a root, must carry depth 2.
        val answer = roots.flatMap { it.children }.flatMap { it.children }.first()
        assertEquals(2, answer.depth)
        assertTrue(answer.text.startsWith("Answer"))
        // Counts each root, its children and their children: roots with one child holding one
        // reply, and with two childless children, give 3 + 3 = 6.
        assertEquals(repository.commentStats.total, roots.sumOf { 1 + it.children.sumOf { c -> 1 + c.children.size } })
    }

    @Test
    fun aCommentsTimeIsReadAsUtcOnADeviceInNewYork() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val repository = CommentsRepository()
            val task = repository.requestComments("l124")
            finish(task)
            // the server's newest comment is stamped at the start of the current UTC hour
            val newest = repository.comments.first().timestamp
            // The window runs 7,200,000 ms, two hours, back from now.
            assertTrue("newest at $newest", newest in System.currentTimeMillis() - 7_200_000L..System.currentTimeMillis())
        } finally {
            // setDefault(null) puts the JVM back on its own default zone, so later tests are not
            // run in New York time.
            TimeZone.setDefault(null)
        }
    }

    @Test
    fun aLinkedCommentThatIsGoneIsAnError() {
        var result: CommentsRepository.Companion.CommentTreeResult? = null
        // The call is made off the main thread and joined; its result is kept in the captured var.
        thread { result = CommentsRepository().requestCommentTree("village", "village~gone") }.join()
        // A linked comment that is gone yields a result with null items.
        assertNull(checkNotNull(result).items)
    }

    @Test
    fun googleSignInIsRefused() {
        val repository = CommentsRepository()
        val task = repository.loginWithAccessToken("token")
        finish(task)
        assertFalse(task.isSuccess)
        // The refused sign-in leaves the repository signed out.
        assertFalse(repository.isLoggedIn)
    }
}
