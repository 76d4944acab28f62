/*
 * Moves a plane through takeoff. onStart places the actor off one runway end by its roll distance
 * and starts a looped jet sound. Each tick then moves it along the runway in the "running" state,
 * switches to "flying" past flyStartX, pitches it up step by step, and finishes once it is past
 * the far edge. Speed grows while worldX stays between minX and maxX, and the sound's pan and
 * volume follow the plane's position.
 */
package app.planes

import app.tasks.Sound
import audio.SoundTask
import core.DebugFlags
import core.Platform
import util.range
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class PlaneTakeoffComponent(plane: Plane): PlaneComponent(plane) {
    private val runwayLength = plane.planesPart.runwayLength
    private var sound: Sound? = null
    private var rollLimit = 100f
    /**
     * NaN means unset; it must be set before onStart to override the fallback.
     */
    private var flyStartX = Float.NaN
    private var minX = 0f
    private var maxX = 100f
    private var state = "running"
    private var rotation = 0f
    private var rollDistance = 0f

    fun setFlyStartX(value: Float) {
        flyStartX = value

    }

    override fun onDispose() {
        sound?.stop()
        sound = null

    }

    override fun setPaused(value: Boolean) {
        super.setPaused(value)
        // Resetting lastTime on resume keeps the paused gap out of the next dt.
        if (!value) lastTime = Platform.time()
        sound?.setPlaying(!value)

    }

    override fun onStart() {
        lastTime = Platform.time()
        if (flyStartX.isNaN()) {
            // Falls back to range(-700f, -300f) when no value was set.
            flyStartX = range(-700f, -300f)
        }
        val actor = actor
        // The roll distance is |vx| times 3; for example vx 200 gives 600, so a right-moving plane
        // starts at -600.
        rollDistance = abs(actor.vx) * 3000 / 1000
        actor.worldX = if (actor.vx > 0) -rollDistance else runwayLength + rollDistance
        sound = SoundTask.loop(plane.context, "airport/jet_loop.ogg").apply {
            setPlaying(!isPaused)
            play()
        }
    }

    fun setMaxX(value: Float) {
        maxX = value
    }

    override fun onTick(timeMs: Long) {
        val scale = plane.stageScale
        val actor = actor
        val runwayLength = runwayLength
        var dx = 0f
        var dy = 0f
        val time = Platform.time()
        // Elapsed milliseconds, divided by the debug time scale.
        val dt = (time - lastTime) / DebugFlags.timeScale
        lastTime = time
        var x = actor.worldX - runwayLength / 2
        // x is the distance from the runway centre along the travel direction, so one set of
        // thresholds serves both ways; for example runway 1000, worldX 100, moving left gives 400.
        if (actor.vx < 0) x = -x
        val xr = abs(x)
        val windowRadius = runwayLength / 2
        if ("running" == state) {
            dx = actor.vx * dt / 1000

            if (x > flyStartX) {
                state = "flying"
            }

        }
        else if ("flying" == state) {
            // With runway 1000 and rollDistance 600, this finishes once x exceeds 1100.
            if (x > rollDistance + windowRadius) {
                finish()
                return
            }

            // 0.15 degrees in radians
            val dr = 0.002617994f
            val angle0 = if (actor.vx > 0) -dr else dr
            val rotationLimit = 0.3f
            // Pitch stops growing at 0.3 rad, which takes about 115 steps.
            if (abs(rotation) < rotationLimit) {
                rotation += angle0
            }
            actor.rotation = rotation
            val d = (actor.vx * dt / 1000).toDouble()
            dx = (d * cos(rotation.toDouble())).toFloat()
            dy = (d * sin(rotation.toDouble())).toFloat()
            actor.vy += -300 * dt / 1000 * scale

        }
        else {
            throw IllegalStateException("Unexpected state=$state")
        }

        val worldX = actor.worldX + dx
        actor.worldX = worldX
        actor.worldY += dy
        // Adds 45.9375 times scale per second in the direction of motion, only while worldX lies
        // strictly inside minX and maxX.
        if (worldX > minX && worldX < maxX) {
            val a = dt * 45.9375f / 1000 * scale
            actor.vx += if (actor.vx < 0) -a else a
        }
        sound?.let {
            // Pan goes from -1 at worldX 0 to 1 at runwayLength.
            val pan = (actor.worldX / runwayLength) * 2 - 1
            var volume = 1f
            if (xr > windowRadius) {
                // Volume fades linearly outside the window; halfway through the roll distance it
                // is 0.5.
                volume = 1 - (xr - windowRadius) / rollDistance
            }
            it.setPan(pan)
            it.setVolume(volume)
        }
    }

    fun setMinX(value: Float) {
        minX = value
    }

    fun setRollLimit(value: Float) {
        rollLimit = value
    }

    companion object
}
