/*
 * Moves a sprite to a tracked point and estimates the point's velocity from recent timed samples.
 * Each trackPosition call stores a sample stamped with Platform.now(). computeVelocity then drops
 * samples older than 150 ms and divides the remaining displacement by its time span. The result is
 * written into one Vector2 that getVelocity returns, so callers see it change after each call.
 */
package app.football

import core.Platform
import geom.Vector2
import rs.lib.mp.pixi.Sprite2

class VelocityTracker(private val myGame: FootballScreen, private val mc: Sprite2) {
    @JvmField
    var radius = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var tracking = true
    private val velocity = Vector2()

    private val samples = ArrayList<TimedPoint>()

    fun isTracking(): Boolean = tracking

    fun getSprite(): Sprite2 = mc

    fun getVelocity(): Vector2 {
        return velocity
    }

    fun getLastX(): Float = lastX

    fun getLastY(): Float = lastY

    fun setTracking(s: Boolean) {
        tracking = s
    }

    fun trackPosition(x: Float, y: Float) {
        lastX = x
        lastY = y
        val s = Platform.now()
        val tp = TimedPoint(s, Vector2(x, y))
        samples.add(tp)
        mc.x = x
        mc.y = y
        computeVelocity()
    }

    private fun computeVelocity() {
        val samplingTime: Long = 150
        val now = Platform.now()
        // Samples at least 150 ms old are removed from the front.
        while (samples.size != 0 && now - samples[0].getTime() >= samplingTime) {
            samples.removeAt(0)
        }
        val minDt: Long = 20
        var lastSample: TimedPoint? = null
        var totalDt: Long = 0
        var dx = 0f
        var dy = 0f

        // sum the position and time differences of consecutive samples
        for (sample in samples) {
            lastSample?.let {
                // save delta X and Y
                dx += sample.getPoint().getData()[0] - it.getPoint().getData()[0]
                dy += sample.getPoint().getData()[1] - it.getPoint().getData()[1]

                // sum time difference
                totalDt += sample.getTime() - it.getTime()
            }
            lastSample = sample
        }
        // Spans under 20 ms, including a single sample, report zero velocity.
        if (samples.size != 0 && totalDt < minDt) {
            velocity.getData()[0] = 0f
            velocity.getData()[1] = 0f
            return
        }
        var vx = 0f
        var vy = 0f
        if (totalDt != 0L) {
            vx = dx / totalDt
            vy = dy / totalDt
        }

        // convert from per millisecond to the ball's velocity units
        val scale = 1000 / (200f * myGame.scale)
        vx *= scale
        vy *= scale

        velocity.getData()[0] = vx
        velocity.getData()[1] = vy
    }
}
