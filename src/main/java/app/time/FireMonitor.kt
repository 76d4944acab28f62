package app.time

import rs.lib.mp.event.MotionSignal
import rs.lib.mp.time.Moment
import time.TimeUtils

/**
 * The state of a daily schedule at the local time of a moment. [onChange] passes the event that
 * set the new state.
 */
class FireMonitor {
    val onChange = MotionSignal<FireEvent>()

    private var schedule: List<FireEvent> = emptyList()

    private var moment: Moment? = null

    private var current: FireEvent? = null

    private val momentListener: (Any?) -> Unit = { update() }

    /**
     * A live moment moves on with the clock without a change event, so the state is also checked
     * each minute.
     */
    private var clock: GuideTimer? = null

    /**
     * Events in order of their hours; before the first one the state is that of the last.
     */
    fun setSchedule(events: List<FireEvent>) {
        schedule = events.sortedBy { it.hour }
        update()
    }

    fun setMoment(moment: Moment) {
        this.moment?.onChange?.remove(momentListener)
        this.moment = moment
        moment.onChange.add(momentListener)
        update()
    }

    fun getState(): String? = current?.state

    private fun update() {
        val moment = moment ?: return
        if (moment.isLive() && clock == null) clock = GuideTimer(60000L).also { it.onTick.add { update() }; it.start() }
        if (schedule.isEmpty()) return
        val hour = TimeUtils.getHourOfDay(moment.localTime)
        val event = schedule.lastOrNull { it.hour <= hour } ?: schedule.last()
        if (event === current) return
        current = event
        onChange.dispatch(event)
    }

    fun dispose() {
        moment?.onChange?.remove(momentListener)
        moment = null
        clock?.dispose()
        clock = null
    }

    val onStateChange: MotionSignal<FireEvent>
        get() = onChange

    fun setEvents(events: List<FireEvent>) {
        setSchedule(events)
    }
}
