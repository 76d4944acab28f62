/*
 * Carries a scroll step's deltas and pointer count.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.MpEvent

class RsScrollEvent(val sourceEvent: RsEvent, val motionEvent: RsEvent, val deltaX: Float, val deltaY: Float, val pointerCount: Int) :
    MpEvent("RsScrollEvent")
