package yo.nativeland.ocean.vessel

import app.effects.OceanLifePart
import yo.nativeland.ocean.vessel.VesselBase.Companion.VesselInfo

/**
 * The yellow submarine, shown on command.
 */
class YellowSubmarineVessel(life: OceanLifePart, name: String, info: VesselInfo) : VesselBase(life, name, info)
