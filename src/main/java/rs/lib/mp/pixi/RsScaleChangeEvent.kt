/*
 * Carries a pinch's scale, centre and pointer count.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.MpEvent

class RsScaleChangeEvent(val sourceEvent: RsEvent, val centerX: Float, private val centerY: Float, val scale: Float, val pointerCount: Int) :
    MpEvent("RsScaleChangeEvent")
