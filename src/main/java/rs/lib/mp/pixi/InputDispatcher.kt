package rs.lib.mp.pixi

import geom.Vector2
import build.BuildFlags
import rs.lib.mp.event.MotionSignal
import kotlin.math.abs

/**
 * Routes pointer events to display objects. A target captured on down receives the whole gesture
 * until up.
 */
open class InputDispatcher(private val stage: Stage) {
  private var capturedTarget: DisplayObject? = null
  private var dragStart: Vector2? = null

  /**
   * `true` once the current gesture has been dragged in X direction
   */
  private var xDragged = false
  private var yDragged = false

  val events = MotionSignal<RsEvent>()

  /**
   * Every down event, before it reaches its target.
   */
  val onPointerDown = MotionSignal<RsEvent>()
  private fun hitTest(target: DisplayObject, x: Float, y: Float, passThrough: Boolean): DisplayObject? {
    // Invisible, disabled or practically transparent objects and their subtrees never receive
    // hits.
    if (!target.isVisible || !target.isEnabled || (target.alpha < 0.00000001f)) return null
    if (target is DisplayContainer && target.hasMouseChildren()) {
      if (target.clipRect == null || target.globalHitTest(x, y)) {
        // Children are tested last to first, so the topmost drawn child wins.
        for (i in target.children.size - 1 downTo 0) {
          val t = hitTest(
              target.getChildAt(i), x, y,
              ((target.isInteractive && target !== stage) || passThrough)
          )
          if (t != null) return t
        }
      }
    }
    if (!target.isInteractive && !(passThrough && target is Sprite2)) return null
    val hit = if (target.wantHitTest()) target.globalHitTest(x, y) else false
    return if (hit) target else null
  }

  private fun dispatchTo(target: DisplayObject?, event: RsEvent) {
    if (event.isDown) {
      dragStart = Vector2(event.x, event.y)
      event.setDragStart(dragStart)
      xDragged = false
      yDragged = false
    } else {
      val dragStart = dragStart
      if (dragStart != null) {
        val dx = event.x - dragStart.getCoords()[0]
        val dy = event.y - dragStart.getCoords()[1]
        // Once an axis passes the drag threshold it stays dragged for the rest of the gesture,
        // even if the pointer comes back.
        if (abs(dx.toDouble()) > BuildFlags.getDragThreshold()) xDragged = true
        event.setHorizontalDrag(xDragged)
        if (abs(dy.toDouble()) > BuildFlags.getDragThreshold()) yDragged = true
        event.setVerticalDrag(yDragged)
      }
    }
    event.target = target
    // Global listeners see every event before bubbling starts.
    events.dispatch(event)
    var t = target
    while (t != null) {
      if (t.isInteractive) {
        event.handled = false
        event.target = t
        val hit = t.globalHitTest(event.x, event.y)
        t.isHit = hit
        t.motion(event)
        // Bubbles to interactive ancestors only while handlers set handled. An unhandled event
        // stops at the first interactive object.
        if (!event.handled) break
      }
      t = t.parent
    }
    if (event.isUp) {
      dragStart = null
    }
  }

  private fun findTarget(x: Float, y: Float): DisplayObject {
    var t: DisplayObject? = hitTest(x, y)
    while (t != null && !t.isInteractive) t = t.parent
    return t ?: stage
  }

  /**
   * The topmost object under the point, interactive or not.
   */
  fun hitTest(x: Float, y: Float): DisplayObject? {
    return hitTest(stage, x, y, false)
  }

  /**
   * Drops the target captured on the last down, so the rest of that gesture goes by hit test.
   */
  fun releaseCapture() {
    capturedTarget = null
  }

  fun dispatch(rsEvent: RsEvent, time: Long) {
    val type = rsEvent.type
    val target = findTarget(rsEvent.x, rsEvent.y)
    if ((type == 0) || (type == 5)) {
      rsEvent.target = target
      onPointerDown.dispatch(rsEvent)
      capturedTarget = target
      target.isHit = true
    } else {
      val c = capturedTarget
      // A captured target removed from stage mid-gesture is replaced by the stage, so events still
      // have a receiver.
      if (c != null && !c.isOnStage) capturedTarget = stage

      // if `capturedTarget` is not removed from the stage then all messages
      // are dispatched to it
      // if `capturedTarget` was removed from the stage then the stage
      // receives them.
      val selected = capturedTarget
      if (selected != null) {
        rsEvent.target = selected
        dispatchTo(selected, rsEvent)
        if (type == 1 || type == 3 || type == 6) {
          // Only type 1 releases the capture. Types 3 and 6 keep it, so later events in the
          // gesture still reach the same target.
          if (type == 1)
            capturedTarget = null
        }
        return
      }
    }
    // Without a capture, events only go to the stage when nothing interactive was hit.
    if (capturedTarget == null && target !== stage) return
    dispatchTo(capturedTarget ?: target, rsEvent)
  }
}
