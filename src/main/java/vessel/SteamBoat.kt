/*
 * Sets up a steamboat's rocking from its hull length. When the boat is added to the stage, it
 * attaches a smoke plume whose size and drift come from the model. The smoke is created in a task
 * posted to the host's thread controller, not during doStageAdded itself.
 */
package vessel

import kotlin.math.max
import app.effects.OceanLifePart as OceanLife
import ocean.ShipSmoke
import random.RandomGenerator as Randomizer

class SteamBoat(
    life: OceanLife,
    symbolName: String,
    info: Vessel.Spec.Info
) : Vessel(life, symbolName, info) {

    init {
        setType(2)
        setHornSound("yolib/duck-08")
        // Unlike the other vessels, size has no upper bound here. A length of 20 gives size 2, so
        // the rock angle is 0.3 / 4 = 0.075.
        val size = max(info.getLength() / 10f, 1f)
        val sizeSq = size * size
        setRockAngle(0.3f / sizeSq)
        setRockAmplitude(0.65f / sizeSq)
        setRockFrequency(0.005f / size)
        setRockFrequency(getRockFrequency() * ((Randomizer.shared.nextFloat() - 0.5f) * 0.1f + 1f))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        getHost().getThreadController().post {
            val smoke = ShipSmoke(this)
            addChild(smoke)
            setSmoke(smoke)
            smoke.getParticles().setDensity(0.75f)
            smoke.getParticles().setAngleRange(-80f, 10f)
            smoke.setSize(getModel().getSize() / 15f)
            // Particle wind is the model speed divided by 240 times the smoke size.
            smoke.getParticles().setWindSpeed(getModel().getSpeed() / (smoke.getSize() * 240f))
            // Dividing by scale expresses the offset in the boat's local units, putting the smoke
            // 45% of the width behind the origin.
            smoke.x = -width / scale * 0.45f
            smoke.y = 0f
        }
    }
}
