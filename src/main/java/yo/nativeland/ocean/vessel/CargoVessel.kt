package yo.nativeland.ocean.vessel

import app.effects.OceanLifePart
import yo.nativeland.ocean.vessel.VesselBase.Companion.VesselInfo

/**
 * A cargo ship, container ship or ferry: slow and far out.
 */
class CargoVessel(life: OceanLifePart, name: String, info: VesselInfo) : VesselBase(life, name, info)
