/*
 * Simulates a ball in the play area and draws it through its sprite. Each update applies gravity
 * with a speed-dependent drag. It moves the ball by velocityY vertically and by spin horizontally,
 * bounces it off the side walls, checks for a kick from game.foot and eases the size toward a
 * target. A kick pushes the ball out of the foot and sets an upward velocity from the level values
 * and the foot's tracked velocity. It also sets the spin, which drives both sideways motion and
 * sprite rotation. setBaseSize must be called before any size change, because the scale is radius
 * divided by the base size.
 */
package app.football

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random
import rs.lib.mp.pixi.Sprite2
import math.MathUtils2

class Ball(private val game: FootballScreen, private val mc: Sprite2) {
    /**
     * Current size, in the same units as baseSize; it is also the radius for wall and foot
     * collisions.
     */
    private var radius = 0f
    private var baseSize = 0f
    private var x = 0f
    private var y = 0f
    /**
     * Acts as the horizontal velocity: update moves x by spin the same way it moves y by
     * velocityY.
     */
    private var spin = 0f
    /**
     * Positive values move the ball down the screen.
     */
    private var velocityY = 0f
    private var spinAcceleration = 0f
    private var verticalAcceleration = 0f
    private var rotationStep = 0f
    /**
     * -1 means no size animation is running.
     */
    private var targetSize = -1f
    private var sizeSpeed = -1f
    private var gravityScale = 1f

    fun onCreate() {
    }

    /**
     * Base size, the sprite scale is the current size divided by it
     */
    fun getBaseSize(): Float = baseSize

    fun getSprite(): Sprite2 {
        return mc
    }

    private fun playKickSound(power: Float) {
        // Maps the kick speed from the 4..7 range to a 0.1..0.7 volume, so a stronger kick sounds
        // louder.
        val volume = MathUtils2.map(abs(power), 4f, 7f, 0.1f, 0.7f)
        game.playSound("soccer_kick", volume * 20, x)
    }

    fun setBaseSize(size: Float) {
        baseSize = size;
    }

    fun setSize(size: Float) {
        if(radius == size) return;
        radius = size;
        var scale = radius / baseSize
        mc.scale = scale
    }

    /**
     * Starts an animation that update runs at 0.02 size units per millisecond. A NaN ratio targets
     * the base size itself, and ratio 1.5 with base 40 aims at 60.
     */
    fun setTargetSize(ratio: Float) {
        targetSize = if (ratio.isNaN()) {
            baseSize
        } else {
            baseSize * ratio
        }
        sizeSpeed = 0.02f
    }

    fun setX(x: Float) {
        this.x = x
        mc.x = x
    }

    fun setY(y: Float) {
        this.y = y
        mc.y = y
    }

    fun setSpin(value: Float) {
        spin = value
        updateRotation()
    }

    /**
     * Recomputes the rotation added per update from the spin
     */
    private fun updateRotation() {
        // Spin is scaled to 10 degrees per unit and converted to radians. Spin 1 adds about 0.175
        // rad on each update, whatever the elapsed time.
        rotationStep = (spin * 10 * PI / 180.0f).toFloat()
    }

    fun handleFootImpact() {
        val level = game.levelCounter
        val foot = game.foot
        val footR = foot.radius + radius
        val dx = x - foot.getLastX()
        val dy = y - foot.getLastY()
        val distance = sqrt(dx.toDouble().pow(2.0) + dy.toDouble().pow(2.0)).toFloat()
        // Contact means the centres are closer than the sum of both radii, and it counts only
        // while the ball is falling.
        val delta = distance - footR
        if (delta < 0 && velocityY > 0) {
            game.onBallCaught()

            // set on the foot border
            setX(x - dx * delta / distance)
            setY(y - dy * delta / distance)

            // calculate reflect direction relative to horizontal
            val footXR = (x - foot.getLastX())
            val footYR = (y - foot.getLastY())

            val footImpactAngleR = sqrt(footXR.toDouble().pow(2.0) + footYR.toDouble().pow(2.0)).toFloat()
            val cosFootImpactAngle = footXR / footImpactAngleR

            val sinFootImpactAngle = if (footYR > 0) {
                0f
            } else {
                -footYR / footImpactAngleR
            }
            if (sinFootImpactAngle < 0) {
                throw Error("cosFootImpactAngle < 0")
            }

            // calculate kick power based on direction
            val v = 1f * level.brightness
            val footK = foot.getVelocity()
            // True when the foot's vertical velocity is above -0.5.
            val footUpDirection = footK.getData()[1] > -0.5
            // Speed is raised to at least 4. Only speeds below 5 get the 1.2 boost, the random
            // highlights factor and brightness, so 4.5 becomes 5.4 before brightness.
            if (velocityY < 4) velocityY = 4f
            if (abs(velocityY) < 5) {
                velocityY *= 1.2f
                if (footUpDirection) {
                    if (Random.nextFloat() < level.shadows) {
                        velocityY *= level.highlights
                    }
                }
                velocityY *= v
            }
            // A ball whose centre is below the foot's gets a fixed speed of 8, which replaces the
            // boosts above.
            if (y > foot.getLastY()) {
                velocityY = 8f
            }
            // Negation sends the ball up. The foot's vertical velocity is then added, so a foot
            // moving up (negative) strengthens the kick.
            velocityY = -velocityY
            velocityY += footK.getData()[1]
            playKickSound(velocityY)


            // change spin
            val s = (1 - exp((-abs(cosFootImpactAngle) * level.contrast).toDouble())).toFloat()
            setSpin(if (cosFootImpactAngle < 0) -2 * s else 2 * s)
            setSpin(spin + footK.getData()[0])
            updateRotation()
        }
    }

    fun update(elapsedMillis: Long) {
        val dt = elapsedMillis.toFloat() / 1000f

        val gravity = 9.8f
        // Drag scales gravity by (1 - 0.02·v²) when falling and by (1 + 0.02·v²) when rising, and
        // the division cancels gravityScale. At velocityY 5 this gives 4.9 falling and 14.7
        // rising, and falling acceleration reaches zero near speed 7.07.
        verticalAcceleration = gravity * gravityScale
        val v = 0f + 0.02f * velocityY * velocityY
        verticalAcceleration += (if(velocityY > 0) {-v} else {v}) * verticalAcceleration
        verticalAcceleration /= gravityScale;

        setSpin(spin + spinAcceleration * dt)
        velocityY += verticalAcceleration * dt

        // Speeds are in units of 200·game.scale pixels per second, so velocityY 4 over 16 ms at
        // scale 1 moves 12.8 pixels.
        setX(x + spin * dt * 200f * game.scale)
        setY(y + velocityY * dt * 200f * game.scale)
        val dheight = game.y + game.height
        // Called on every update while the ball stays fully below the play area.
        if (y - radius > dheight) {
            game.onBallMissed(this)
        }

        val level = game.levelCounter
        // A wall hit keeps the ball inside and reverses spin. Leaving the left wall, spin is at
        // least level.exposure; leaving the right wall, it is at most -level.exposure.
        if (x - radius < game.x) {
            setX(game.x + radius)
            setSpin(-spin)
            if (spin < level.exposure) {
                setSpin(level.exposure)
            }
        } else if (x + radius > game.x + game.width) {
            setX(game.x + game.width - radius)
            if (spin < level.exposure) {
                setSpin(level.exposure)
            }
            setSpin(-spin)
        }

        handleFootImpact()
        mc.rotation = mc.rotation + rotationStep
        // Size moves sizeSpeed·elapsedMillis per update, so a 16 ms step changes it by 0.32. It
        // snaps to the target once it passes it.
        if (targetSize != -1f) {
            val v = sizeSpeed * elapsedMillis
            if (targetSize > radius) {
                setSize(radius + v)
                if (radius >= targetSize) {
                    setSize(targetSize)
                    targetSize = -1f
                }
            } else {
                setSize(radius - v)
                if (radius <= targetSize) {
                    setSize(targetSize)
                    targetSize = -1f
                }
            }
        }
    }

    companion object

}
