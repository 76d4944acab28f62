/*
 * A sheep actor that wanders inside its flock's moving pivot rectangle. Each step picks a random
 * point in that rectangle, converts its screen y to world z through the projector, and aims a
 * velocity at it. tick moves the sheep until the distance covered passes the step length, then
 * starts a new step. updateLight tints the sheep by its own colour and the night factor, then
 * multiplies in the light colour.
 */
package yo.lib.gl.effect.sheep

import color.ColorTransforms
import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import landscape3.LandscapeView
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.sqrt
import kotlin.random.Random

class Sheep(
    private val flock: SheepFlock,
    landscapeView: LandscapeView,
    dob: DisplayObject): LandscapeActor(landscapeView, dob) {

    private var speed: Float = 0.0f
    /**
     * Stays NaN until start(). tick returns early while speed is 0, so it is not compared before
     * then.
     */
    private var stepLength = Float.NaN
    private var stepProgress = 0f
    override var color = 0xCCCCCC
    private val myTargetPoint = Vector2()
    private val v = ColorTransforms.create()

    private fun onStepFinish() {
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun startNextStep() {
        val pivot = flock.pivotRect
        val targetPoint = flock.randomisePointInsideArea(pivot)
        myTargetPoint.values[0] = targetPoint.values[0]
        myTargetPoint.values[1] = projector!!.screenYToWorldZ(targetPoint.values[1])
        val unitSpeedPerMillisecond = 1e-3f
        // The first step uses the unit speed. Later, if the previous speed (already scaled by
        // vectorScale) was above the unit, there is a 70% chance of a fast 2..7 per-mille speed,
        // otherwise 20%.
        if (speed == 0f) {
            speed = unitSpeedPerMillisecond
        } else {
            val chanceToStop = if (speed > unitSpeedPerMillisecond) 0.7f else 0.2f
            val rg = Random
            speed = if (rg.nextFloat() < chanceToStop) (rg.nextFloat() * 5 + 2) / 1000f else unitSpeedPerMillisecond
        }
        speed *= flock.vectorScale
        val dx = myTargetPoint.values[0] - worldX
        val dz = myTargetPoint.values[1] - worldZ
        val len = sqrt(dx * dx + dz * dz)
        stepLength = len
        stepProgress = 0f
        vx = speed * dx / len
        vz = speed * dz / len
    }

    fun start() {
        startNextStep()
    }

    override fun tick(deltaTimeMillis: Long) {
        super.tick(deltaTimeMillis)
        if(speed == 0f) return
        // The delta stays in milliseconds, matching speed in units per millisecond.
        val secondsDt = deltaTimeMillis.toFloat()
        val dt: Float = speed * secondsDt
        stepProgress += dt
        // On the frame a step overflows the sheep does not move. The next step starts from where
        // it stands.
        if (stepProgress > stepLength) {
            onStepFinish()
        } else {
            worldX = worldX + vx * secondsDt
            worldZ = worldZ + vz * secondsDt
        }
    }

    fun updateLight(lightColor: FloatArray, night: Float) {
        // v is reused on every call.
        ColorTransforms.applyColor(v, color, night)
        ColorTransforms.multiply(v, lightColor)
        DisplayUtil.setColorTransformRecursive(content, v)
    }

}
