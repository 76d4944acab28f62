package rs.lib.mp.spine

import core.HttpContainerTask
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Wraps a native track-entry handle; cptr of 0 means no entry.
 */
class SpineTrackEntry(val cptr: Long, val renderer: MpPixiRenderer) {
    val isNull get() = cptr == 0L

    val animationName: String?
        get() = HttpContainerTask.nativeSpine().trackEntryGetAnimationName(cptr)

    /**
     * Seconds played, counted on past the duration while looping.
     */
    val trackTime: Float
        get() = HttpContainerTask.nativeSpine().trackEntryGetTrackTime(cptr)

    /**
     * Seconds one play of the animation takes.
     */
    val trackDuration: Float
        get() = HttpContainerTask.nativeSpine().trackEntryGetAnimationEnd(cptr) - HttpContainerTask.nativeSpine().trackEntryGetAnimationStart(cptr)

    val isComplete: Boolean
        get() = HttpContainerTask.nativeSpine().trackEntryIsComplete(cptr)

    fun setAlpha(value: Float) {
        HttpContainerTask.nativeSpine().trackEntrySetAlpha(cptr, value)
    }

    fun setLoop(loop: Boolean) {
        HttpContainerTask.nativeSpine().trackEntrySetLoop(cptr, loop)
    }

    fun setTimeScale(timeScale: Float) {
        HttpContainerTask.nativeSpine().trackEntrySetTimeScale(cptr, timeScale)
    }

    fun setTrackTime(time: Float) {
        HttpContainerTask.nativeSpine().trackEntrySetTrackTime(cptr, time)
    }

    fun setMixDuration(duration: Float) {
        HttpContainerTask.nativeSpine().trackEntrySetMixDuration(cptr, duration)
    }

    fun setListener(handler: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
        HttpContainerTask.nativeSpine().trackEntrySetListener(cptr, renderer, SpineAnimationStateListener(renderer, handler))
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
}
