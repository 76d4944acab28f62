/*
 * Wraps a native Spine animation-state handle and forwards track operations to spineRuntime. Each
 * native track-entry handle that comes back is wrapped in a SpineTrackEntry bound to the same
 * renderer. Calls that resolve animations by name also pass the renderer.
 */
package rs.lib.mp.spine

import rs.lib.mp.pixi.MpPixiRenderer

class SpineAnimationState(val cptr: Long, val renderer: MpPixiRenderer) {
    public val isNull get() = cptr == 0L

    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val result = spineRuntime.animStateAddAnimation(cptr, renderer, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(result, renderer)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val result = spineRuntime.animStateAddEmptyAnimation(cptr, renderer, trackIndex, mixDuration, delay)
        return SpineTrackEntry(result, renderer)
    }

    fun clearTrack(trackIndex: Int) {
        spineRuntime.animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        spineRuntime.animStateClearTracks(cptr)
    }

    fun disableQueue() {
        spineRuntime.animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        spineRuntime.animStateEnableQueue(cptr)
    }

    /**
     * A zero handle from the runtime means the track has nothing current, and it maps to null
     * here. The other entry-returning methods wrap whatever handle comes back.
     */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        // The local cptr is not in scope inside its own initializer, so the argument still reads
        // this state's own handle.
        val cptr = spineRuntime.animStateGetCurrent(cptr, trackIndex)
        return if (cptr == 0L) null else SpineTrackEntry(cptr, renderer)
    }

    fun hasAnimation(animationName: String): Boolean {
        return spineRuntime.animStateHasAnimation(cptr, renderer, animationName)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val result = spineRuntime.animStateSetAnimation(cptr, renderer, trackIndex, animationName, loop)
        return SpineTrackEntry(result, renderer)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val result = spineRuntime.animStateSetEmptyAnimation(cptr, renderer, trackIndex, mixDuration)
        return SpineTrackEntry(result, renderer)

    }

    fun setEmptyAnimations(mix: Float) {
        spineRuntime.animStateSetEmptyAnimations(cptr, renderer, mix)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        spineRuntime.animStateSetListener(cptr, renderer, listener)
    }

    fun setTimeScale(timeScale: Float) {
        spineRuntime.animStateSetTimeScale(cptr, timeScale)
    }

    companion object {
        /**
         * Takes raw handles rather than wrappers, so it can be called with only native pointers.
         * It builds new SpineAnimationState and SpineTrackEntry wrappers around them using the
         * listener's renderer, then forwards the event.
         */
        fun onEvent(listener: SpineAnimationStateListener, stateCptr: Long, trackIndex: Int, entryCptr: Long, name: String) {
            listener.onEvent(SpineAnimationState(stateCptr, listener.renderer), trackIndex, SpineTrackEntry(entryCptr, listener.renderer), name)
        }

    }
}
