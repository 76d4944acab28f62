package app.smoke

import core.Log
import core.DebugFlags
import app.wind.WindInterpolator
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SubTextureAnimation
import util.NameHashes
import util.MathUtil
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

/**
 * Drives a sock clip from a WindInterpolator: wind speed sets the swing centre and range, every
 * oscillator change re-rotates the clip, and playback runs only while the oscillator is active.
 */
class Smoke(container: DisplayContainer, sockMc: SubTextureAnimation) {
    private val sockClip: SubTextureAnimation = sockMc
    private val listener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTick()
        }
    }
    private val sockRenderer: MovieClipPlayer
    private val smoke = WindInterpolator()
    private var windSpeed = 0f

    init {
        smoke.setFrequency(25f)
        smoke.changedSignal.add(listener)
        // If the container already holds a child named "sock_mc", the passed clip takes its place
        // at the same index so draw order is kept; otherwise the clip is not added here.
        val parkNameHash = NameHashes.hash("sock_mc")
        var existing: DisplayObject? = null
        for (child in container.children) {
            if (child.nameHash == parkNameHash) {
                existing = child
                break
            }
        }
        if (existing != null) {
            val index = container.children.indexOf(existing)
            container.removeChild(existing)
            container.addChildAt(sockMc, index)
            sockMc.name = "sock_mc"
        }

        sockClip.stop()
        sockRenderer = MovieClipPlayer(sockMc)
        sockRenderer.forward = true
        // Frame rate is divided by DebugFlags.timeScale, so a scale of 2 halves 20 fps to 10.
        sockRenderer.setFrameRate((20f / DebugFlags.timeScale).toInt())
        updateSmokeParams()
        updateTransform()
        updateEmitting()
    }

    fun dispose() {
        // Unhooks the listener before disposing so no late change signal reaches a disposed
        // renderer.
        smoke.changedSignal.remove(listener)
        smoke.dispose()
        sockRenderer.dispose()
    }

    fun setEnabled(enabled: Boolean) {
        smoke.setActive(enabled)
        updateEmitting()
    }

    fun setWindSpeed(windSpeed: Float) {
        // NaN is rejected because it never equals itself, which would defeat the unchanged-value
        // check and feed NaN into the oscillator.
        if (windSpeed.isNaN()) {
            Log.error("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        if (this.windSpeed == windSpeed) return
        this.windSpeed = windSpeed
        updateSmokeParams()
        updateTransform()
    }

    private fun onTick() {
        updateTransform()
    }

    private fun updateTransform() {
        // Signed quadratic response, clamped to 90 degrees
        val value = smoke.currentValue
        // Example: value 5 gives 5 * 5 * 1.7 = 42.5 degrees; value 8 gives 108.8, clamped to 90.
        var angle = min(90f, value * value * 1.7f)
        if (value < 0f) angle = -angle
        // Zero angle maps to 90 degrees, i.e. PI/2 radians; the swing is measured from that.
        sockClip.rotation = (((90f - angle) * PI) / 180f).toFloat()
        // Wind speed 2 or less maps to 0 and leaves the frame rate unchanged; 7 maps to 50 fps
        // before DebugFlags.timeScale.
        val interpolated = MathUtil.map(abs(windSpeed), 2f, 12f, 0f, 100f).toInt()
        if (interpolated != 0) sockRenderer.setFrameRate((interpolated / DebugFlags.timeScale).toInt())
        updateEmitting()
    }

    private fun updateSmokeParams() {
        val windSpeedAbs = abs(windSpeed)
        // spread increases with wind speed
        smoke.setBaseValue(windSpeed)
        smoke.setRange(windSpeedAbs / 5)
        // Example: wind speed 5 gives flap frequency 1 and a curve of (0.25, 1); range is 5 / 5 =
        // 1.
        val flapFrequency = abs((5 + windSpeedAbs) / 10)
        smoke.curve = WindInterpolator.QuadraticCurve(flapFrequency / 4, flapFrequency)
    }

    private fun updateEmitting() {
        val active = smoke.isActive()
        sockRenderer.setRunning(active)
    }
}
