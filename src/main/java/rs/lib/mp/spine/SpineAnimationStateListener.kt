package rs.lib.mp.spine

import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Receives the events of an animation state or one track entry: the event name, "complete" at
 * each end of the animation, "end" when the entry leaves its track.
 */
class SpineAnimationStateListener(
    val renderer: MpPixiRenderer,
    private val handler: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit
) {
    fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
        handler(state, trackIndex, entry, name)
    }
}
