/*
 * Base for animators of a display object; subclasses implement setAnimation.
 */
package landscape.actor

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject

abstract class BodyAnimator(private val body: DisplayObject) {
    val events = Signal()

    /**
     * The immediately flag defaults to false when callers omit it.
     */
    abstract fun setAnimation(index: Int, animationName: String, loop: Boolean, immediately: Boolean = false)
}
