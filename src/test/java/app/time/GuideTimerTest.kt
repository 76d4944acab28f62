/*
 * Drives GuideTimer and TimerQueue on Robolectric's main looper, whose clock only moves through
 * idleFor, so each delay can be stepped through exactly. The GuideTimer tests check that a repeat
 * count ends in finishEvent and that stop halts the ticks. The TimerQueue tests check that events
 * run in due-time order, that a removed event runs with cancelled set to true, and that an event
 * added before setActive(true) still runs at its due time.
 */
package app.time

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GuideTimerTest {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun ticksRepeatCountTimesThenFinishes() {
        // Delay 1000 ms and repeat count 2: ticks at 1000 and 2000 ms, then finish.
        val timer = GuideTimer(1000, 2)
        val events = ArrayList<String>()
        timer.onTick.add { events.add("tick") }
        timer.finishEvent.add { events.add("finish") }
        timer.start()
        // At 999 ms nothing has fired yet, so the first tick waits the full delay.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(emptyList<String>(), events)
        looper.idleFor(Duration.ofMillis(1))
        // This long idle covers the second tick and the finish, and no third tick follows.
        looper.idleFor(Duration.ofMillis(5000))
        assertEquals(listOf("tick", "tick", "finish"), events)
        assertFalse(timer.isRunning())
    }

    @Test
    fun stoppedTimerDoesNotTick() {
        val timer = GuideTimer(100)
        var ticks = 0
        timer.onTick.add { ticks++ }
        timer.start()
        // 350 ms at a 100 ms delay covers the ticks at 100, 200 and 300 ms.
        looper.idleFor(Duration.ofMillis(350))
        timer.stop()
        // After stop, another second of idling adds no tick, so the count stays 3.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(3, ticks)
    }

    @Test
    fun queueRunsEventsByDueTimeAndCancelsRemovedOnes() {
        val queue = TimerQueue()
        val runs = ArrayList<String>()
        fun event(name: String, delay: Long) = object : TimedEvent(delay) {
            override fun run(cancelled: Boolean) {
                runs.add(if (cancelled) "$name cancelled" else name)
            }
        }
        queue.setActive(true)
        queue.add(event("late", 3000))
        queue.add(event("early", 1000))
        // add returns a handle that remove takes.
        val dropped = queue.add(event("dropped", 2000))
        queue.remove(dropped)
        looper.idleFor(Duration.ofMillis(4000))
        // The removed event runs with cancelled set to true before either due event, and the
        // others run by due time, not in the order they were added.
        assertEquals(listOf("dropped cancelled", "early", "late"), runs)
    }

    @Test
    fun eventQueuedWhileInactiveRunsAtItsDueTimeOnceActive() {
        val queue = TimerQueue()
        var runs = 0
        queue.add(object : TimedEvent(100) {
            override fun run(cancelled: Boolean) {
                runs++
            }
        })
        queue.setActive(true)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(1, runs)
    }
}
