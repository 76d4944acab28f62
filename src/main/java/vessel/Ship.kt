/*
 * Sets up a powered ship's rocking by category and hull length, and starts its model once it is on
 * stage. On every context change it sets the horizontal speed from the base speed plus a wind
 * term. Liner inherits all of this.
 */
package vessel

import kotlin.math.max
import kotlin.math.min
import app.effects.OceanLifePart as OceanLife
import random.RandomGenerator as Randomizer
import rs.lib.mp.event.Event

open class Ship(
    life: OceanLife,
    symbolName: String,
    info: Vessel.Spec.Info
) : Vessel(life, symbolName, info) {

    init {
        // Categories below 100 rock, scaled by clamped length as in SailBoat; the others are fixed
        // and never rock.
        if (info.getCategory() < 100) {
            setType(3)
            setRocking(true)
            // Larger vessels rock slower and with a smaller amplitude
            val size = min(max(info.getLength() / 14f, 1f), 1.6f)
            val sizeSq = size * size
            setRockAngle(0.2f / sizeSq)
            setRockAmplitude(0.7f / sizeSq)
            setRockFrequency(0.003f / size)
            setRockFrequency(getRockFrequency() * ((Randomizer.shared.nextFloat() - 0.5f) * 0.1f + 1f))
        } else {
            setType(4)
            setRocking(false)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        getModel().start()
    }

    override fun onContextChange(e: Event) {
        // Converts m/s to km/h, so a 5 m/s wind adds 18 · 0.3 = 5.4 to the base speed.
        val windKmh = context.windSpeed() * 3.6f
        vx = getSpeed() + windKmh * 1.5000001f * 0.2f
    }
}
