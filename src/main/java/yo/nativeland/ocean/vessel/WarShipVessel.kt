package yo.nativeland.ocean.vessel

import app.effects.OceanLifePart
import yo.nativeland.ocean.vessel.VesselBase.Companion.VesselInfo

/**
 * A war ship or submarine.
 */
class WarShipVessel(life: OceanLifePart, name: String, info: VesselInfo) : VesselBase(life, name, info)
