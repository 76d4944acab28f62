package animation

import kotlin.math.PI
import kotlin.math.cos

/**
 * Eases an animation in and out: slow at the start and at the end, fastest midway.
 */
class Interpolator2 {
    /**
     * [input] is the animation's progress (0..1); the result is the eased progress.
     */
    fun getInterpolation(input: Float): Float = (cos((input + 1) * PI) / 2 + 0.5).toFloat()
}
