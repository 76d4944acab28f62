/*
 * Wraps a native Spine animation-data handle held as cptr, forwarding event registration and mix
 * durations to spineRuntime; isNull reports a zero handle.
 */
package rs.lib.mp.spine

import rs.lib.mp.pixi.MpPixiRenderer

class SpineAnimationData(val cptr: Long, val renderer: MpPixiRenderer) {
    public val isNull get() = cptr == 0L

    fun addEvent(animName: String, trackIndex: Int, eventName: String) {
        spineRuntime.animDataAddEvent(cptr, animName, trackIndex, eventName)
    }

    fun setDefaultMix(mix: Float) {
        spineRuntime.animDataSetDefaultMix(cptr, mix)
    }

    fun setMix(fromName: String, toName: String, mix: Float) {
        spineRuntime.animDataSetMix(cptr, fromName, toName, mix)
    }

}
