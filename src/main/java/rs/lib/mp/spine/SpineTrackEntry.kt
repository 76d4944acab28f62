package rs.lib.mp.spine

import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Wraps a native track-entry handle; cptr of 0 means no entry.
 */
class SpineTrackEntry(val cptr: Long, val renderer: MpPixiRenderer) {
    val isNull get() = cptr == 0L

    val animationName: String?
        @JvmName("animationNameValue") get() = spineRuntime.trackEntryGetAnimationName(cptr)

    /**
     * Seconds played, counted on past the duration while looping.
     */
    val trackTime: Float
        @JvmName("trackTimeValue") get() = spineRuntime.trackEntryGetTrackTime(cptr)

    /**
     * Seconds one play of the animation takes.
     */
    val trackDuration: Float
        @JvmName("trackDurationValue") get() = spineRuntime.trackEntryGetAnimationEnd(cptr) - spineRuntime.trackEntryGetAnimationStart(cptr)

    val isComplete: Boolean
        get() = spineRuntime.trackEntryIsComplete(cptr)

    fun setAlpha(value: Float) {
        spineRuntime.trackEntrySetAlpha(cptr, value)
    }

    fun setLoop(loop: Boolean) {
        spineRuntime.trackEntrySetLoop(cptr, loop)
    }

    fun setTimeScale(timeScale: Float) {
        this.timeScale = timeScale
        spineRuntime.trackEntrySetTimeScale(cptr, timeScale)
    }

    fun setTrackTime(time: Float) {
        spineRuntime.trackEntrySetTrackTime(cptr, time)
    }

    fun setMixDuration(duration: Float) {
        spineRuntime.trackEntrySetMixDuration(cptr, duration)
    }

    fun setListener(handler: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
        spineRuntime.trackEntrySetListener(cptr, renderer, SpineAnimationStateListener(renderer, handler))
    }

    /** Drops the listener, so this entry's events and completion call nothing more. */
    fun removeListener() {
        spineRuntime.trackEntrySetListener(cptr, renderer, null)
    }

    /**
     * Runs the callback once, at the first completion of this entry.
     */
    fun runOnComplete(callback: () -> Unit) {
        var done = false
        setListener { _, _, _, name ->
            if (name == "complete" && !done) {
                done = true
                callback()
            }
        }
    }

    fun getAnimationName(): String? = animationName

    fun getTrackTime(): Float = trackTime

    fun getTrackDuration(): Float = trackDuration

    /** The weight of this entry over the tracks below it. */
    var alpha = 1f
        @JvmName("assignAlpha") set(value) {
            field = value
            setAlpha(value)
        }

    /** How fast the entry plays, as last set through this wrapper. */
    var timeScale = 1f
        private set

    /** Seconds left until the end of the current play. */
    val trackRemainingTime: Float
        get() = spineRuntime.trackEntryGetTrackRemainingTime(cptr)

    companion object
}
