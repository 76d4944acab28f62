package animation

import animator.CoordinateAnimator
import rs.lib.mp.pixi.DisplayObject

/**
 * A tween of a display object's coordinate, as ObjectProperties makes them.
 */
typealias ObjectAnimator = CoordinateAnimator<DisplayObject>
