/*
 * Checks Task3 as a composite of Task2 children. It finishes after every child has, takes a
 * child's error, starts no more children once cancelled, and a failed child keeps its error when
 * done is called later. ChildTask posts its finish to its thread controller and records its id in
 * the shared finished list. The list therefore shows the order in which children and the composite
 * finished.
 */
package rs.lib.mp.task

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.RsError

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompositeTaskTest {
    /**
     * JUnit builds a new instance for each test, so the list starts empty in every test.
     */
    private val finished = ArrayList<String>()

    private inner class ChildTask(private val id: String, private val failure: RsError? = null) : Task2() {
        override fun doStart() {
            // Posting makes each child finish later, so the looper must be idled before any result
            // is read.
            threadController.post {
                finished.add(id)
                if (failure != null) errorFinish(failure) else done()
            }
        }
    }

    private fun runComposite(vararg children: Task2): Task3 {
        val composite = Task3()
        composite.onFinishSignal.add { finished.add("composite") }
        children.forEach { composite.add(it) }
        composite.start()
        shadowOf(Looper.getMainLooper()).idle()
        return composite
    }

    @Test
    fun finishesAfterItsChildren() {
        val composite = runComposite(ChildTask("a"), ChildTask("b"))
        assertTrue(composite.isSuccess)
        // Children finish in the order they were added, and the composite finishes after them.
        assertEquals(listOf("a", "b", "composite"), finished)
    }

    @Test
    fun reportsChildError() {
        // The first child fails with loadError. The composite then finishes unsuccessfully with
        // that error id, even though b succeeds.
        val composite = runComposite(ChildTask("a", RsError("loadError", "Error")), ChildTask("b"))
        assertTrue(composite.isFinished)
        assertFalse(composite.isSuccess)
        assertEquals("loadError", composite.error?.id)
    }

    @Test
    fun aCancelledCompositeStartsNoMoreChildren() {
        val composite = Task3()
        composite.onFinishSignal.add { finished.add("composite") }
        composite.add(ChildTask("a"))
        composite.add(ChildTask("b"))
        // "a" starts at once, "b" on the composite's next start step, after the cancel
        composite.start()
        // Cancelling right after start lets a finish, but b never starts, and the composite's
        // finish signal still fires.
        composite.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a", "composite"), finished)
    }

    @Test
    fun aLateDoneKeepsAFailedTasksError() {
        val child = ChildTask("a", RsError("loadError", "Error"))
        runComposite(child)
        // A done after errorFinish neither makes the child successful nor clears its error.
        child.done()
        assertFalse(child.isSuccess)
        assertEquals("loadError", child.error?.id)
    }
}
