/*
 * Drives a sailing boat whose heading and speed follow the wind. Construction sets rocking from
 * the hull length, with a small random change to the rocking frequency. Whenever the boat is
 * staged or the context changes, updateSpeed points it downwind and scales its speed with the
 * wind. When spawning offscreen with wind present, it places the boat at the upwind screen edge
 * instead of using the base placement.
 */
package vessel

import curve.SpeedCurve
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import landscapecontext.LandscapeContext
import app.effects.OceanLifePart as OceanLife
import random.RandomGenerator as Randomizer
import rs.lib.mp.event.Event

class SailBoat(
    life: OceanLife,
    symbolName: String,
    info: Vessel.Spec.Info
) : Vessel(life, symbolName, info) {

    init {
        setType(3)
        setHornSound("yolib/duck-08")
        // Length is divided by 14 and clamped to between 1 and 1.6. A length of 21 gives size 1.5,
        // so the rock angle is 0.05 / 2.25 ≈ 0.022.
        val size = min(max(info.getLength() / 14f, 1f), 1.6f)
        val sizeSq = size * size
        setRockAngle(0.05f / sizeSq)
        setRockAmplitude(0.6f / sizeSq)
        setRockFrequency(0.003f / size)
        // Jitters the frequency by up to ±5% so boats do not rock in step.
        setRockFrequency(getRockFrequency() * ((Randomizer.shared.nextFloat() - 0.5f) * 0.1f + 1f))
    }

    // Sails downwind, faster in stronger wind
    private fun updateSpeed() {
        val wind = context.windSpeed()
        val windAbs = abs(wind)
        // With practically no wind, direction and vx keep their previous values.
        if (windAbs > 1e-6f) {
            direction = if (wind < 0f) 1 else 2
            // A wind of 5 gives 5·5·0.02 + 1 = 1.5 times the base speed.
            vx = abs(getSpeed()) * (windAbs * windAbs * 0.02f + 1f) * directionSign
        }
    }

    override fun spawn(mode: Vessel.Spec.SpawnMode) {
        val wind = context.windSpeed()
        val windAbs = abs(wind)
        // All other modes, and offscreen spawns in calm air, use the base placement.
        if (mode != Vessel.Spec.SpawnMode.OFFSCREEN_INSTANT && mode != Vessel.Spec.SpawnMode.OFFSCREEN_DELAYED || !(windAbs > 1e-6f)) {
            super.spawn(mode)
        } else {
            // Enter from the upwind edge of the screen
            direction = if (wind < 0f) 1 else 2
            if (direction == 2) {
                // Moving right, the boat starts at the left edge shifted half its width further
                // left, and the mirror case does the same on the right.
                screenX = 0f
                worldX = worldX - width / 2
            } else {
                screenX = landscapeView.getViewWidth()
                worldX = worldX + width / 2
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateSpeed()
    }

    override fun onContextChange(e: Event) {
        updateSpeed()
    }

    companion object {
        fun reduceForWind(context: LandscapeContext, value: Float): Float {
            val wind = context.windSpeed()
            // A wind whose curve value is 0 leaves the value unchanged; stronger values divide it
            // by up to 1 + 3× the curve value.
            return value / (SpeedCurve.valueAt(abs(wind)) * 3f + 1f)
        }
    }
}
