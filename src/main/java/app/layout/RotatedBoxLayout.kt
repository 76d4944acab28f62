/*
 * Picks a random line that starts on an edge of the box at an angle in degrees, mirrors or flips
 * it at random, and clips it against the box height. setAngle sets either a fixed angle or a range
 * that is sampled on each computeBounds call.
 */
package app.layout

import core.FloatRange
import rs.lib.mp.pixi.Rect2
import util.RandomUtils
import random.RandomGenerator
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.tan

class RotatedBoxLayout(private val box: Rect2) {
    /**
     * Must be a Float or a FloatRange; any other type fails the cast in computeBounds.
     */
    private var angle: Any = 5f // Float or FloatRange

    fun computeBounds(): Rect2 {
        var width = box.width
        var height = box.height
        var x0: Float
        var y0: Float
        var a: Float
        val value = angle
        if (value is FloatRange) {
            a = RandomUtils.randomFloat(value.min(), value.max())
        } else {
            a = value as Float
        }
        val random = RandomGenerator.Default
        if (random.nextFloat() < 0.3f) {
            x0 = random.nextFloat() * width
            if (x0 < width / 2) {
                y0 = 0f
            } else {
                width = 0f
                // Mirrors the angle to 180 minus it, so 5 becomes 175 and the line leans the other
                // way.
                a += (90 - a) * 2
                y0 = 0f
            }
        } else {
            val x1: Float
            if (random.nextFloat() < 0.5f) {
                x1 = width
                x0 = 0f
            } else {
                a += (90 - a) * 2
                x0 = width
                x1 = 0f
            }
            if (random.nextFloat() < 0.5f) {
                // The 5 degree margin leaves room for the rise: with width 100, tan 5° is about
                // 0.0875, so y0 stays at most height minus 8.75.
                y0 = RandomUtils.randomFloat(0f, max(0f, height - (width * tan(5f * PI / 180f)).toFloat()))
            } else {
                a = -a
                val minY = (width / 2 * tan(5f * PI / 180f)).toFloat()
                y0 = RandomUtils.randomFloat(minY, max(minY, height))
            }
            width = x1
        }
        val angleRad = tan(a * PI / 180f).toFloat()
        if (angleRad != 0f) {
            val available = height - y0
            // Clips whichever end runs out first. When the rise reaches the remaining height, the
            // x end is pulled in; otherwise the y end becomes y0 plus the rise, so a run of 100 at
            // 5° ends at y0 + 8.75.
            if (!((width - x0) * angleRad < available)) {
                width = x0 + available * (1 / angleRad)
            } else {
                height = (width - x0) * angleRad + y0
            }
        } else {
            height = (width - x0) * angleRad + y0
        }
        return Rect2(x0, y0 - box.y, width, height - box.y)
    }

    fun setAngle(angle: Any) {
        this.angle = angle
    }
}
