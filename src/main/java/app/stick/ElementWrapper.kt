/*
 * Simulates a damped spring that drives a display object's rotation, running a Verlet-style step
 * on a GuideTimer once per timeStep of simulated time. The ticker runs only while the wrapper is
 * enabled, dirty and not disposed. Setting baseAngle, stiffness or damping marks it dirty and
 * restarts ticking, and step clears dirty once motion settles. Each tick steps the angle, clamps
 * it between -90 and maxAngle, and applies it to view in radians. A second listener on the same
 * ticker turns wind into an oscillating baseAngle.
 */
package app.stick

import core.DebugFlags
import core.Log
import app.time.GuideTimer
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject

class ElementWrapper(view: DisplayObject?) {
    companion object {
    }

    private var dirty = false

    var label: String? = null

    /**
     * Rest target of the spring: the force is zero at baseAngle/stiffness, so baseAngle 30 settles
     * at 30 with stiffness 1 and at 15 with stiffness 2.
     */
    var baseAngle = 0f
        set(value) {
            if (field == value) return
            field = value
            dirty = true
            updateTicking()
        }

    private var angle = 0f
    /**
     * Angle of the previous step; angle minus lastAngle is the velocity that step uses.
     */
    private var lastAngle = 0f

    private var disposed = false

    var view: DisplayObject? = view
        set(value) {
            field = value
            applyAngle()
        }

    val change: MotionSignal<Any?>
        get() = changeEvent

    private val changeEvent = MotionSignal<Any?>()

    /**
     * The maximum concatenated angle of the stick.
     */
    var maxAngle = 90f

    /**
     * The elementary time step of physics simulation.
     */
    private val timeStep = 0.04f
    // The used ticker
    private val ticker = GuideTimer((Math.max(0f, timeStep * 1000) * DebugFlags.timeScale).toLong())

    /**
     * The stiffness of the stick.
     */
    var stiffness = 1f
        set(value) {
            if (field == value) return
            field = value
            dirty = true
            updateTicking()
        }

    /**
     * The mass of the stick.
     */
    var weight = 1f

    /**
     * The damping factor of the stick.
     */
    var damping = 0.8f
        set(value) {
            // There is no equality check here, so even assigning the same value marks the state
            // dirty.
            field = value
            dirty = true
            updateTicking()
        }



    private val tickListener = object: ObjectEventListener<Any?> {
        fun tick(value: GuideTimer) {
            if (disposed) {
                Log.warn("VerticalStick.tick(), the object is already disposed")
                return
            }

            step()
            applyAngle()
        }

        override fun onEvent(value: Any?) {
            tick(value as GuideTimer)
        }
    }

    var enabled = false
        set(value) {
            if (field == value) return
            field = value
            updateTicking()
        }


    init {
        ticker.event.add(tickListener)
        // dirty is still false at this point, so this assignment does not start the ticker.
        enabled = true
        updateTicking()
    }

    private fun computeForce(): Float {
        val elastic = -angle*stiffness
        return baseAngle + elastic
    }

    private fun setViewRotation(value: Float) {
        val view = this.view ?: return
        view.rotation = (value * Math.PI / 180).toFloat()
    }

    private fun setAngle(value: Float) {
        if (angle == value) return
        angle = value
        // Listeners hear only of actual changes of angle, never of a repeated value.
        changeEvent.dispatch(null)
    }


    private fun applyAngle() {
        setViewRotation(this.angle)
    }

    private fun updateTicking() {
        // Starts or stops the ticker only when its running state differs from the expected state.
        val expected = enabled && dirty && !disposed
        if (ticker.isRunning() == (expected)) return

        if (expected) {
            ticker.start()
        } else {
            ticker.stop()
        }
    }

    private fun step() {
        // real angle increment
        var force = computeForce()
        val a1  = this.angle
        val da = a1 - this.lastAngle
        val dda = force*timeStep*timeStep

        // New angle = current + velocity*damping + force*timeStep². Example: angle 0, lastAngle 0,
        // baseAngle 30 and stiffness 1 give force 30 and a first step of 30*0.0016 = 0.048.
        val app = da*damping + dda + a1
        lastAngle = a1
        var changedLimit = false
        if (app > maxAngle) {
            // Mirroring lastAngle about the limit reverses the velocity: with maxAngle 90 and
            // angle 88, lastAngle becomes 92, so the next velocity is -2.
            var app1 = maxAngle - a1 + maxAngle
            lastAngle = app1
            this.setAngle(maxAngle)
            changedLimit = true
        } else if (app < -90) {
            val app1 = -90f - a1 + -90f
            lastAngle = app1
            this.setAngle(-90f)
            changedLimit = true
        } else {
            this.setAngle(app)
        }

        // Settles when per-step motion and force are under 0.01, or at a limit with near-zero
        // velocity. Only a later property change restarts ticking.
        if ((Math.abs(da) + Math.abs(dda) < 0.01f && Math.abs(force) < 0.01f) || (changedLimit && Math.abs(da) < 0.01f)) {
            // stop it
            dirty = false
            updateTicking()
            return
        }
    }

    fun dispose() {
        ticker.event.remove(tickListener)
        ticker.event.remove(swayListener)
        ticker.stop()
        // Any tick that still arrives after this only logs a warning.
        disposed = true
    }

    fun reset() {
        this.setAngle(0f)
        // Matching lastAngle to angle sets the velocity to zero.
        lastAngle = this.angle
        applyAngle()
    }

    private var swayPeriod = 1f
    private var swayAmplitude = 1f
    private var wind = 0f
    private var swayTime = 0f

    /**
     * While there is wind, the stick leans to it and swings around that lean once a [period]
     * (seconds), [amplitude] times the lean's size.
     */
    private val swayListener = ObjectEventListener<Any?> {
        // Advances by timeStep on each tick regardless of timeScale.
        swayTime += timeStep
        if (wind != 0f) {
            // Example: with wind 10 and amplitude 1, baseAngle is 20 at a quarter period and 0 at
            // three quarters; because this goes through the baseAngle setter, each change marks
            // the state dirty and may restart ticking.
            baseAngle = wind * (1 + swayAmplitude * Math.sin(2 * Math.PI * swayTime / swayPeriod).toFloat())
        }
    }

    init {
        ticker.event.add(swayListener)
    }

    fun setPeriod(period: Float) {
        swayPeriod = period
    }

    fun setAmplitude(amplitude: Float) {
        swayAmplitude = amplitude
    }

    fun setPlay(play: Boolean) {
        enabled = play
    }

    fun setWind(value: Float) {
        wind = value
        // Applies the lean at once, also for 0, where the sway listener stops changing baseAngle.
        baseAngle = value
    }
}
