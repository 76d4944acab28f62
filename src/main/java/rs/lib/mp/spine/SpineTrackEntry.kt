package rs.lib.mp.spine

import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Wraps a native track-entry handle; cptr of 0 means no entry.
 */
class SpineTrackEntry(val cptr: Long, val renderer: MpPixiRenderer) {
    val isNull get() = cptr == 0L

    val animationName: String?
        get() = spineRuntime.trackEntryGetAnimationName(cptr)

    /**
     * Seconds played, counted on past the duration while looping.
     */
    val trackTime: Float
        get() = spineRuntime.trackEntryGetTrackTime(cptr)

    /**
     * Seconds one play of the animation takes.
     */
    val trackDuration: Float
        get() = spineRuntime.trackEntryGetAnimationEnd(cptr) - spineRuntime.trackEntryGetAnimationStart(cptr)

    val isComplete: Boolean
        get() = spineRuntime.trackEntryIsComplete(cptr)

    fun setAlpha(value: Float) {
        spineRuntime.trackEntrySetAlpha(cptr, value)
    }

    fun setLoop(loop: Boolean) {
        spineRuntime.trackEntrySetLoop(cptr, loop)
    }

    fun setTimeScale(timeScale: Float) {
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

    /** Seconds left until the end of the current play. */
    val trackRemainingTime: Float
        get() = spineRuntime.trackEntryGetTrackRemainingTime(cptr)
}
