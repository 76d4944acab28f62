/*
 * Checks MotionSignal's dispatch order, the removal of a listener during a dispatch, once
 * listeners, and the dispatched flag that Signal sets on an Event.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionSignalTest {
    @Test
    fun dispatchesInOrderAndSkipsRemovedListeners() {
        val signal = MotionSignal<String>()
        val calls = ArrayList<String>()
        val second: (String) -> Unit = { calls.add("second $it") }
        // This listener removes second while a is being dispatched. second is not called for a
        // either, so the removal takes effect within the dispatch in progress.
        signal.add { calls.add("first $it"); signal.remove(second) }
        signal.add(second)
        // The third listener is added as an ObjectEventListener rather than a lambda, and both
        // forms are called in the order they were added.
        signal.add(ObjectEventListener<String> { calls.add("third $it") })

        signal.dispatch("a")
        signal.dispatch("b")

        assertEquals(listOf("first a", "third a", "first b", "third b"), calls)
    }

    @Test
    fun onceListenerRunsOneTime() {
        val signal = MotionSignal<Int>()
        var count = 0
        signal.once { count++ }
        signal.dispatch(1)
        signal.dispatch(2)
        assertEquals(1, count)
    }

    @Test
    fun eventIsMarkedDispatchedAfterListeners() {
        val signal = Signal()
        val event = Event("change")
        // Starts true so that a listener that never ran would fail the false check.
        var seenDispatched = true
        // Records the flag while the listener runs. It is still false at that point and true once
        // dispatch returns.
        signal.add { seenDispatched = (it as Event).myIsDispatched }
        signal.dispatch(event)
        assertEquals(false, seenDispatched)
        assertTrue(event.myIsDispatched)
    }
}
