/*
 * Keeps timed events sorted by due time and drives one RsTimer to fire the earliest. Due times are
 * counted on a clock that stops while the queue is inactive, because setActive adds paused spans
 * to elapsedOffset. addEvent, removeEvent, cancelAll and setActive all end in updateTimerState,
 * which attaches the tick handler only while the queue is active with events waiting. tick runs
 * the front event with false and reschedules, while removed or cancelled events run with true.
 */
package app.time

import core.Log
import core.Platform
import time.RsTimer

class TimerQueue {
    private var elapsedOffset: Long = 0L
    private var active = false
    private val timer = RsTimer(1000L)
    private var startTime: Long = -1
    private var events: ArrayList<TimedEvent> = ArrayList<TimedEvent>()

    init {
        startTime = Platform.currentTimeMs()
    }

    private fun tick(e: RsTimer) {
        val event: TimedEvent = events.removeAt(0)
        event.run(false)
        scheduleTimer()
    }

    private fun scheduleTimer() {
        // Rescheduling only restarts a timer that updateTimerState has already switched on.
        if (!timer.isRunning()) return
        timer.reset()
        if (!active) return
        if (events.size == 0) return
        val firstEvent: TimedEvent = events[0]
        val time: Long = Platform.currentTimeMs() - elapsedOffset
        val ms: Long = firstEvent.ms
        // Example: a front event due at 10,000 with an adjusted now of 9,400 waits 600 ms; an
        // overdue event gets 0.
        timer.setDelay(Math.max(0L, ms - time))
        timer.start()
    }

    private fun updateTimerState() {
        val wantOn = active && events.size != 0
        if (timer.isRunning() == wantOn) return
        timer.setRunning(wantOn)
        if (wantOn) {
            timer.onTick.add(::tick)
            scheduleTimer()
        } else {
            timer.onTick.remove(::tick)
        }
    }

    fun refresh() {
        if (timer.isRunning() && events.size != 0 && active) {
            scheduleTimer()
        }
        updateTimerState()
    }

    fun stop() {
        cancelAll()
        setActive(false)
    }

    fun addEvent(event: TimedEvent): TimedEvent {
        // The event goes after every event with an equal or earlier due time, so ties fire in the
        // order added. For due times 100 and 200, a new 200 lands at index 2.
        event.ms = Platform.currentTimeMs() - elapsedOffset + event.delay
        val n: Int = events.size
        var i = 0
        while (i < n) {
            val e: TimedEvent = events[i]
            if (event.ms < e.ms) {
                break
            }
            i++
        }
        events.add(i, event)
        updateTimerState()
        if (i == 0) scheduleTimer()
        return event
    }

    fun add(event: TimedEvent): TimedEvent = addEvent(event)

    fun remove(event: TimedEvent) = removeEvent(event)

    fun removeEvent(e: TimedEvent) {
        val index: Int = events.indexOf(e)
        if (index == -1) {
            Log.error("TimerQueue.removeEvent(), event not found")
            return
        }
        events.removeAt(index)
        e.run(true)
        updateTimerState()
        if (index == 0) {
            scheduleTimer()
        }
    }

    fun cancelAll() {
        var i = 0
        val n: Int = events.size
        while (i < n) {
            val event: TimedEvent = events[i]
            event.run(true)
            i++
        }
        events = ArrayList<TimedEvent>()
        updateTimerState()
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        // Time spent inactive is added to the offset so that queued events are not counted down while paused
        if (!value) {
            startTime = Platform.currentTimeMs()
        } else {
            // Example: paused at 5,000 and resumed at 8,000 adds 3,000, so each event's remaining
            // delay is unchanged. Because startTime is set at construction, time before the first
            // activation also counts as paused.
            if (startTime != -1L) {
                elapsedOffset += Platform.currentTimeMs() - startTime
            }
        }
        updateTimerState()
    }
}
