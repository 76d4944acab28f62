/*
 * Animates a fir built from the children of one display container. A child named "garland" becomes
 * a light effect, "trunk" stays still, names starting with "snow" are shown or hidden by the
 * visible flag, and every other child becomes a swaying FirSpray. While isPlay is on, the tick
 * listener is attached to the ticker and swings each spray on a sine wave scaled by factors
 * derived from windSpeedMs. The same wind speed drives the ElementWrapper's base angle.
 * updateLight pushes colour transforms down to the trunk, snows, sprays and garlands, and dispose
 * detaches from the ticker and stops the garlands.
 */
package yo.lib.gl.effect.fir

import core.DebugFlags
import holiday.NewYearMonitor
import app.lighting.LightEffect
import app.stick.ElementWrapper
import util.RandomUtils
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import time.Ticker
import math.MathUtils2
import util.NameHashes
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

class Fir(
    /**
     * Container holding the fir's parts
     */
    private val container: DisplayContainer,
    val ticker: Ticker,
    visible: Boolean,
    val newYearMonitor: NewYearMonitor
) {
    private val stick = ElementWrapper(container)
    private val sprays = ArrayList<FirSpray>()
    private val snows = ArrayList<DisplayObject>()
    private var garland: LightEffect? = null

    /**
     * Returns early when unchanged, so the tick listener is never added twice. Otherwise it
     * toggles garland visibility on the fir and on each spray.
     */
    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            validateTimer()
            garland?.setHostVisible(value)
            for (spray in sprays) {
                spray.setPlay(value)
            }
            if (value) {
                ticker.onTick.add(tick)
            } else {
                ticker.onTick.remove(tick)
            }
        }

    private var amplitudeFactor = 0f

    /**
     * The sign only affects the stick force direction; both sway factors use the magnitude over
     * the 2..10 m/s range. With a linear mapping, 6 m/s gives speedFactor 0.55 and amplitudeFactor
     * 0.6.
     */
    var windSpeedMs = 0f
        set(value) {
            if (field == value) return
            field = value
            val v = abs(value)
            speedFactor = MathUtils2.mapRange(v, 2f, 10f, 0.1f, 1f)
            amplitudeFactor = MathUtils2.mapRange(v, 2f, 10f, 0.2f, 1f)
            validateTimer()
            updateStickForce()
        }

    /**
     * Starts at 0, and setting windSpeedMs to 0 returns early, so sprays stay still until a
     * nonzero wind is set.
     */
    private var speedFactor = 0f
    private val tick = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val f = ticker.deltaMs
            val n = sprays.size
            for (i in 0 until n) {
                val spray = sprays[i]
                // The per-frame phase step is in degrees converted to radians. With speed 1,
                // speedFactor 1, deltaMs 16 and slowFactor 1, it is 3.2 degrees, about 0.056 rad.
                val dPhase = spray.speed * speedFactor * f * 0.2 * PI / 180 / DebugFlags.slowFactor
                spray.phase += dPhase.toFloat()
                // Amplitude is in degrees and setRotation converts it to radians. Amplitude 2 with
                // amplitudeFactor 1 swings the spray within ±2 degrees.
                spray.setRotation((sin(spray.phase.toDouble()) * spray.amplitude * amplitudeFactor).toFloat())
            }
        }
    }


    /**
     * isPlay is still false here, so the garland starts hidden. Only the first child named
     * "garland" becomes a light effect.
     */
    init {
        stick.label = container.name
        stick.stiffness = 20f
        stick.damping = 0.9f
        stick.weight = 10f
        val dobs = ArrayList<DisplayObject>()
        val n = container.children.size
        for (i in 0 until n) {
            val dob = container.getChildAt(i)
            val name = dob.name
            if (name == "garland") {
                if (garland == null) {
                    val effect = LightEffect((dob as DisplayContainer), ticker)
                    effect.setLight(newYearMonitor)
                    effect.setHostVisible(isPlay)
                    garland = effect
                }
            } else if (name == "trunk") {
                continue
            } else if (checkNotNull(name).indexOf("snow") == 0) {
                dob.isVisible = visible
                // Hidden snow objects are not kept, so updateLight never recolours them.
                if (visible) {
                    snows.add(dob)
                }
            } else {
                dobs.add(dob)
            }
        }

        // The random speed of 0.5..1 keeps sprays out of step even though every phase starts at 0.
        for (dob in dobs) {
            val spray = FirSpray(this, dob, visible)

            spray.speed = RandomUtils.randomFloat(0.5f, 1f)
            spray.amplitude = 2f
            sprays.add(spray)
        }
    }

    private fun updateStickForce() {
        // force = 1.2·|wind|^1.5, so 4 m/s gives 1.2·8 = 9.6, negated for negative wind.
        val f = (1.2f * abs(windSpeedMs).toDouble().pow(1.5)).toFloat()
        val force = if (windSpeedMs < 0) -f else f
        stick.baseAngle = force
    }

    private fun validateTimer() {
        // The stick only runs while playing with a nonzero wind.
        val isVector = isPlay && windSpeedMs != 0f
        stick.enabled = isVector
    }

    fun dispose() {
        stick.dispose()
        ticker.onTick.remove(tick)
        val garland = this.garland
        if (garland != null) {
            garland.stop()
            this.garland = null
        }
        for (spray in sprays) {
            spray.dispose()
        }
    }

    fun updateLight(trunkColor: FloatArray, snowColor: FloatArray, garlandColor: FloatArray, isNight: Boolean) {
        val trunkHash = NameHashes.of("trunk")
        // Found by name hash. If there is no trunk child, null is passed on.
        val trunk = container.children.firstOrNull() { it.nameHash == trunkHash }
        DisplayUtil.setColorTransformRecursive(trunk, trunkColor)
        for (snow in snows) {
            DisplayUtil.setColorTransformRecursive(snow, snowColor)
        }
        for (spray in sprays) {
            spray.updateLight(trunkColor, snowColor, garlandColor, isNight)
        }
        garland?.setColorTransform(garlandColor, isNight)
    }

}
