package app.time

/**
 * An event that a [TimerQueue] runs [delay] ms after it is added
 */
abstract class TimedEvent(val delay: Long) {
    /**
     * The due time on the queue's clock, set when the event is added
     */
    var ms: Long = 0L

    /**
     * Called when the event is due, or with [cancelled] set when it is removed before that.
     */
    abstract fun run(cancelled: Boolean)
}
