package landscape

import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import time.Ticker
import kotlin.math.cos

/**
 * Swings a door wing open ([show]) or shut ([hide]) on its stage's frame clock. The wing turns
 * about its hinge, which shows on screen as its width narrowing to [OPEN_ANGLE]. [setState] picks
 * the hinge side (1 - left, 2 - right); a [level] 1 wing is the left one of a pair and swings the
 * other way.
 */
class DoorAnimation {
    var target: DisplayObject? = null
        set(value) {
            if (field === value) return
            stopTicking()
            field = value
            if (value != null) {
                baseScaleX = value.scaleX
                baseX = value.x
                val extent = Vector2()
                DisplayUtil.measureExtent(value, extent)
                wingWidth = extent[0]
                apply()
            }
        }

    var level = 0

    var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) {
                stopTicking()
                angle = targetAngle
                apply()
            } else if (angle != targetAngle) {
                startTicking()
            }
        }

    /** Degrees a second. */
    private var speed = 90f
    private var state = 1
    private var baseScaleX = 1f
    private var baseX = 0f
    private var wingWidth = 0f
    private var angle = 0f
    private var targetAngle = 0f
    private var ticker: Ticker? = null
    private val tickListener: (Long) -> Unit = { onTick() }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setState(value: Int) {
        state = value
        apply()
    }

    fun show() {
        moveTo(OPEN_ANGLE)
    }

    fun hide() {
        moveTo(0f)
    }

    fun dispose() {
        stopTicking()
        target = null
    }

    private fun moveTo(value: Float) {
        targetAngle = value
        if (angle == value) return
        if (!isEnabled || target?.stage == null) {
            angle = value
            apply()
            return
        }
        startTicking()
    }

    private fun onTick() {
        val ticker = ticker ?: return
        val step = speed * ticker.delta / 1000f
        angle = if (angle < targetAngle) {
            (angle + step).coerceAtMost(targetAngle)
        } else {
            (angle - step).coerceAtLeast(targetAngle)
        }
        apply()
        if (angle == targetAngle) {
            stopTicking()
        }
    }

    private fun apply() {
        val target = target ?: return
        val width = cos(Math.toRadians(angle.toDouble())).toFloat()
        // The right-hinged wing, and the left wing of a pair, keep their right edge in place.
        val farHinge = (state == 2) != (level == 1)
        target.scaleX = baseScaleX * width
        target.x = if (farHinge) baseX + wingWidth * (1f - width) else baseX
    }

    private fun startTicking() {
        if (ticker != null) return
        val ticker = target?.stage?.ticker ?: return
        this.ticker = ticker
        ticker.onTick.add(tickListener)
    }

    private fun stopTicking() {
        ticker?.onTick?.remove(tickListener)
        ticker = null
    }

    companion object {
        /** How far an open wing stands out of the wall, degrees. */
        const val OPEN_ANGLE = 80f
    }
}
